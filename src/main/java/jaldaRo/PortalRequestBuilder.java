/*
 * Builds the XML command documents sent to the account service and sends them through one shared
 * PortalConnection. Each build method first sets connection.path, either to the plain account path
 * or to that path plus ;sid= and a session id for steps that continue a session. It then builds a
 * pda_command envelope that carries the fixed identity fields from initConfig plus any user values
 * passed through escapeXml, and hands it to sendRequest. sendRequest picks a direct or proxy
 * connection from connectionType, may switch that type and save it to app after an I/O failure,
 * and returns the raw response bytes or null. Because the path lives on the shared connection,
 * each build call must finish before the next one starts.
 */
package jaldaRo;

import java.io.IOException;

import gui.GameUtil;

public class PortalRequestBuilder {
    /**
     * The identity fields are written into every request body unescaped, and only initConfig sets
     * them.
     */
    protected String spId;
    protected String serviceId;
    protected String softwareName;
    protected String softwareVersion;
    protected String phoneType;
    
    /**
     * Shared by every request; each build method overwrites its path field before sending.
     */
    private PortalConnection connection;
    private GameApp app;
    /**
     * Local copy of the app's connection type. "1" selects direct and any other value the proxy;
     * sendRequest writes any switch back to app.
     */
    private String connectionType;

    public PortalRequestBuilder(GameApp app) {
        this.app=app;
        initConfig();
        connection = new PortalConnection();
    }
    
    /**
     * Reloads the connection type from app and resets the identity fields. It always returns true.
     */
    public boolean initConfig() {
        connectionType=app.getConnectionType();
        System.out.println(connectionType);
        spId="YOUR_SP_ID";
        serviceId="YOUR_SERVICE_ID";
        // The name, version and phone type set here appear in every request body, so changing them
        // changes every command sent.
        softwareName="GL_chnchess_J2me_SES700";
        softwareVersion="1.0";
        phoneType="J2me";
        
        return true;
    }

    /**
     * Sends one request and returns the raw response bytes, or null on failure. Type "1" selects a
     * direct connection and anything else the proxy. An IOException triggers exactly one retry
     * with the other type, and that type is kept for later requests. A SecurityException is not
     * retried. Any final failure shows an alert over the main screen before null is returned.
     */
    public byte[] sendRequest(StringBuffer requestBuffer) {
        try {
            // For example, if the stored type is "2" and the send throws IOException, the catch
            // below switches to "1", saves it and retries directly, and the next call then starts
            // direct.
            if (this.connectionType=="1")
                connection.useDirect();
            else
                connection.useProxy();

            byte[] response = connection.send(requestBuffer);
            return response;
        } catch (SecurityException se) {
            GameUtil.showAlert("警告", "网络连接失败，请重新连接", 1, this.app.mainScreen);
        } catch (IOException ex) {
            System.out.println("Change Connection Type");
            //Retry once with the other connection type
            this.connectionType=(this.connectionType=="1")? "2":"1";
            // Saved before the retry, so the switch sticks even when the retry fails as well.
            this.app.setConnectionType(this.connectionType);
            
            try {
                if (this.connectionType=="1")
                    connection.useDirect();
                else
                    connection.useProxy();

                // The retry reuses the same buffer, so the body is built only once per request.
                byte[] response = connection.send(requestBuffer);
                return response;
            } catch (IOException ex2) {
                GameUtil.showAlert("警告","网络连接失败，请重新连接！",1,this.app.mainScreen);
            } catch (SecurityException se2) {
                GameUtil.showAlert("警告", "网络连接失败，请重新连接", 1, this.app.mainScreen);
            }
        }
        // The callers in these forms pass this result straight into a new ResponseParser.
        return null;
    }

    /**
     * Escapes the five XML special characters in user input so it cannot break out of its element;
     * for example, a&b becomes a&amp;b. Null is returned unchanged, and StringBuffer.append then
     * writes the text null into the element.
     */
    private static String escapeXml(String value) {
        if (value == null)
            return value;
        // The capacity starts at the input length and grows as entities add characters. For
        // example, <a'> becomes &lt;a&apos;&gt;, which is 4 characters in and 15 out.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                // Every other character, including non-ASCII text, is copied unchanged.
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }


    /**
     * Opens a registration exchange with no session id and no user data; only the identity fields
     * are sent.
     */
    public byte[] buildRegister1Request() {
        //Header
        connection.path="accountWeb/account";
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>Register1Req</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <reserved></reserved >\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }

    /**
     * Continues a registration session. The session id goes into the path unescaped, and the
     * escaped phone number goes into msisdn.
     */
    public byte[] buildRegister2Request(String sessionId, String phoneNumber) {
        //Header
        connection.path = new StringBuffer().append("accountWeb/account;sid=").append(sessionId).toString();
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>Register2Req</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <msisdn>").append(escapeXml(phoneNumber)).append("</msisdn>\n")
                .append("      <reserved></reserved >\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }

    /**
     * A further registration step on the same session path, carrying the escaped password in
     * m_password.
     */
    public byte[] buildRegister3Request(String sessionId,String password) {
        //Header
        connection.path=new StringBuffer().append("accountWeb/account;sid=").append(sessionId).toString();
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>Register3Req</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <m_password>").append(escapeXml(password)).append("</m_password>\n")
                .append("      <reserved></reserved >\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }

    /**
     * Sends only the phone number, on the plain path and without a session id.
     */
    public byte[] buildGetMPasswordRequest(String phoneNumber) {
        //Header
        connection.path="accountWeb/account";
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>GetMPasswordReq</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <msisdn>").append(escapeXml(phoneNumber)).append("</msisdn>\n")
                .append("      <reserved></reserved >\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }

    /**
     * Called by ChangePasswordForm. The phone number, the current password and the new password
     * are each escaped into their own element.
     */
    public byte[] buildChangeMPasswordRequest(String phoneNumber,String oldPassword,String newPassword) {
        //Header
        connection.path="accountWeb/account";
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>ChangeMPasswordReq</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <msisdn>").append(escapeXml(phoneNumber)).append("</msisdn>\n")
                .append("      <m_password>").append(escapeXml(oldPassword)).append("</m_password>\n")
                .append("      <m_newpassword>").append(escapeXml(newPassword)).append("</m_newpassword>\n")
                .append("      <reserved></reserved>\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }
    
    /**
     * Carries no user data. FeeAgreementForm reads result_id, sessionid, fee_comment and
     * picpass_bin from its response.
     */
    public byte[] buildSubscribeRequest() {
        //Header
        connection.path="accountWeb/account";
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>SubscribeReq</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <reserved></reserved >\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }

    /**
     * Sent on a session path with the phone, the password and the captcha code in pic_password.
     * Its body differs from the unsubscribe confirmation only in the command name.
     */
    public byte[] buildSubscribeConfirmRequest(
            String sessionId,String phoneNumber,String password,String captchaCode) {
        //Header
        connection.path=new StringBuffer().append("accountWeb/account;sid=").append(sessionId).toString();
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>SubscribeConfirmReq</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <msisdn>").append(escapeXml(phoneNumber)).append("</msisdn>\n")
                .append("      <m_password>").append(escapeXml(password)).append("</m_password>\n")
                .append("      <pic_password>").append(escapeXml(captchaCode)).append("</pic_password>\n")
                .append("      <reserved></reserved>\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }

    /**
     * Same body as the subscribe request apart from the command name. SubscribeConfirmForm reads
     * result_id, sessionid and picpass_bin from its response.
     */
    public byte[] buildUnSubscribeRequest() {
        //Header
        connection.path="accountWeb/account";
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>UnSubscribeReq</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <reserved></reserved>\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }

    /**
     * SubscribeConfirmForm calls this with the session id from the unsubscribe reply and its three
     * text fields, including the phone and password fields when they were not shown.
     */
    public byte[] buildUnSubscribeConfirmRequest(
            String sessionId,String phoneNumber,String password,String captchaCode) {
        //Header
        connection.path = new StringBuffer().append("accountWeb/account;sid=").append(sessionId).toString();
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>UnSubscribeConfirmReq</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <msisdn>").append(escapeXml(phoneNumber)).append("</msisdn>\n")
                .append("      <m_password>").append(escapeXml(password)).append("</m_password>\n")
                .append("      <pic_password>").append(escapeXml(captchaCode)).append("</pic_password>\n")
                .append("      <reserved></reserved>\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }

    /**
     * The username argument goes into msisdn, the element the other requests use for the phone
     * number, and the path carries no session id.
     */
    public byte[] buildAuthenticateRequest(String username,String password) {
        //Header
        connection.path="accountWeb/account";
        //Body
        StringBuffer request = new StringBuffer()
                .append("<?xml version = \"1.0\" ?>\n")
                .append("  <pda_command>\n")
                .append("    <command_version>1.0</command_version>\n")
                .append("    <command_name>AuthenticateReq</command_name>\n")
                .append("    <command_data_block>\n")
                .append("      <sp_id>").append(spId).append("</sp_id>\n")
                .append("      <service_id>").append(serviceId).append("</service_id>\n")
                .append("      <software_name>").append(softwareName).append("</software_name>\n")
                .append("      <software_version>").append(softwareVersion).append("</software_version>\n")
                .append("      <phone_type>").append(phoneType).append("</phone_type>\n")
                .append("      <msisdn>").append(escapeXml(username)).append("</msisdn>\n")
                .append("      <m_password>").append(escapeXml(password)).append("</m_password>\n")
                .append("      <reserved></reserved>\n")
                .append("    </command_data_block>\n")
                .append("  </pda_command>\n");
                
        return sendRequest(request);
    }
}

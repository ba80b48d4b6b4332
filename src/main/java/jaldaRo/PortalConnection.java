/*
 * Sends one text/xml POST per call and returns the whole body. The base address is read from the
 * application descriptor on every send, so useDirect or useProxy applies to the next request, and
 * path must be set first.
 */
package jaldaRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import gui.GameUtil;

// 到梦网门户的HTTP连接。请求POST到JAD属性Portal-URL（代理方式为Portal-Proxy-URL）所给地址加上path。
public class PortalConnection {
	public String path;
	private String urlProperty = "Portal-URL";

	public void useDirect() {
		urlProperty = "Portal-URL";
	}

	public void useProxy() {
		urlProperty = "Portal-Proxy-URL";
	}

	// 发送请求并返回应答的全部内容。
	public byte[] send(StringBuffer request) throws IOException {
		// Opened before the try, so if this throws there is nothing to close.
		HttpConnection conn = (HttpConnection) Connector.open(GameUtil.world.getAppProperty(urlProperty) + path);
		try {
			byte[] body = request.toString().getBytes();
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = conn.openOutputStream();
			out.write(body);
			out.close();

			InputStream in = conn.openInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				response.write(buf, 0, n);
			}
			in.close();
			return response.toByteArray();
		} finally {
			conn.close();
		}
	}
}

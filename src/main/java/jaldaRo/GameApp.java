/*
 * Opens one portal form at a time and keeps the saved login values in a record store. purchase
 * remembers the current screen so a form can return to it, then openPage stores the option and
 * starts a thread whose run builds the matching form. Each saved-value getter and setter goes
 * through record, which reads, and can first write, one of three fixed records.
 */
package jaldaRo;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import room.GLWorld;

// 梦网业务的入口：按订购选项建立表单并显示，保存手机号码、梦网密码和连接方式。
public class GameApp implements Runnable {
	public static final int OPTION_ORDER = 0;
	public static final int OPTION_REGISTER = 1;
	public static final int OPTION_PASSWORD = 2;
	public static final int OPTION_RECOVER = 3;
	public static final int OPTION_SUBSCRIBE = 4;
	public static final int OPTION_UNSUBSCRIBE = 5;
	public static final int OPTION_CLEAR = 6;
	/**
	 * These alias option values: PAGE_REGISTER opens TermsForm and PAGE_ORDER opens
	 * FeeAgreementForm.
	 */
	public static final int PAGE_REGISTER = OPTION_REGISTER;
	public static final int PAGE_ORDER = OPTION_SUBSCRIBE;

	// 本程序的梦网记录：1 手机号码，2 梦网密码，3 连接方式。
	private static final String STORE_NAME = "glportal";

	public GLWorld midlet, navigator;
	// 表单返回到的界面：主菜单或订购选项列表。
	public Displayable mainScreen, mainForm;
	public Form phoneForm, dreamPasswordForm, nextForm;
	public PortalRequestBuilder requestBuilder;
	/**
	 * Set by openPage just before its thread starts; run reads it to pick the form.
	 */
	private int page;

	public GameApp(GLWorld world) {
		midlet = navigator = world;
		requestBuilder = new PortalRequestBuilder(this);
	}

	public void purchase(int option) {
		mainScreen = mainForm = midlet.display.getCurrent();
		openPage(option);
	}

	public void openPage(int page) {
		this.page = page;
		new Thread(this).start();
	}

	// 有的表单在构造时就发送请求，所以在线程中建立。请求失败的表单没有内容，
	// 这时不显示它，留下它给出的提示。
	public void run() {
		Form form;
		switch (page) {
		case OPTION_ORDER:
			form = new UserAuthForm(this);
			break;
		case OPTION_REGISTER:
			form = new TermsForm(this);
			break;
		case OPTION_PASSWORD:
			form = new ChangePasswordForm(this);
			break;
		case OPTION_RECOVER:
			form = new RecoverPasswordForm(this);
			break;
		case OPTION_SUBSCRIBE:
			form = new FeeAgreementForm(this);
			break;
		case OPTION_UNSUBSCRIBE:
			form = new SubscribeConfirmForm(this);
			break;
		// Covers OPTION_CLEAR and any value outside the listed options.
		default:
			form = new ClearRecordForm(this);
		}
		if (form.size() > 0) {
			midlet.display.setCurrent(form);
		}
	}

	// 没有保存时返回null。
	public String getSavedPhone() {
		return record(1, null);
	}

	/**
	 * Same read as getSavedPhone; each setter pair below likewise writes the same record.
	 */
	public String getPhone() {
		return record(1, null);
	}

	public void savePhone(String phone) {
		record(1, phone);
	}

	public void setPhone(String phone) {
		record(1, phone);
	}

	public String getSavedPassword() {
		return record(2, null);
	}

	public String getPassword() {
		return record(2, null);
	}

	public void savePassword(String password) {
		record(2, password);
	}

	public void setPassword(String password) {
		record(2, password);
	}

	// 返回字面量"1"（直接连接）或"2"（代理），PortalRequestBuilder用==比较。
	public String getConnectionType() {
		// Any stored value other than "2", including nothing stored, counts as direct.
		return "2".equals(record(3, null)) ? "2" : "1";
	}

	public void setConnectionType(String type) {
		record(3, type);
	}

	// 读出记录id；value不为null时先写入value。空记录读作null。
	private String record(int id, String value) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// Pads a new or short store with three empty records so that ids 1 to 3 exist before
			// setRecord or getRecord uses them.
			while (store.getNumRecords() < 3) {
				store.addRecord(null, 0, 0);
			}
			if (value != null) {
				// Uses the platform default encoding, which new String also uses on the way back.
				byte[] data = value.getBytes();
				store.setRecord(id, data, 0, data.length);
			}
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return (data == null) ? null : new String(data);
		} catch (Exception e) {
			return null;
		}
	}

	public static String describeError(int code) {
		switch (code) {
		case -6:
		case -110:
		case -115:
		case -212:
			return "手机号码或梦网密码错误！";
		case -7:
			return "请输入您的手机号码和梦网密码！";
		case -202:
		case -213:
			return "您尚未注册梦网用户！";
		case -203:
			return "您尚未订购本游戏！";
		case -220:
			return "图片验证码错误！";
		case -222:
			return "业务订购失败！";
		case -232:
			return "业务退订失败！";
		case -241:
			return "梦网用户注册失败！";
		// An unlisted code such as -1 gets the generic text with the code appended.
		default:
			return "未知错误（代号：" + code + "）";
		}
	}

	public static String errorMessage(int code) {
		return describeError(code);
	}
}

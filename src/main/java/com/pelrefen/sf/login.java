/*
 * Shows the sign-in form, filled in from the "logininfo" preferences. On a tap it checks that both
 * fields are filled and a network is up, then runs LoginTask. The task sends the name and password
 * to a BAMethod login call off the UI thread and turns failures into a JSONObject with an "error"
 * text. onPostExecute either shows that text, or copies the session fields from "data" into the
 * application object. It then saves the name and, if kept, the encrypted password, and replaces
 * this screen with MainActivity.
 */
package com.pelrefen.sf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrefen.BA.BAMethod;
import com.pelrefen.util.ConstSet;
import com.pelrefen.util.Encrypter;
import com.pelrefen.util.NetworkUtil;
import com.pelrefen.util.PelrefenApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录界面：用户名密码通过BA方法验证，成功后保存会话信息并进入主界面。
 */
public class login extends Activity {
	private EditText mUserName;
	private EditText mPassWord;
	private CheckBox mKeepPassword;
	private PelrefenApp appstate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		appstate = (PelrefenApp) getApplicationContext();

		mUserName = (EditText) findViewById(R.id.UserName);
		mPassWord = (EditText) findViewById(R.id.PassWord);
		mKeepPassword = (CheckBox) findViewById(R.id.CheckBox01);

		// 读取保存的用户名和密码
		SharedPreferences pref = getSharedPreferences("logininfo", MODE_PRIVATE);
		mUserName.setText(pref.getString("username", ""));
		// The password is restored only when keeping was chosen and a stored value exists; the
		// flag is stored as the text "true" or "false".
		if ("true".equals(pref.getString("keeppassword", "false"))
				&& !"".equals(pref.getString("pwd", ""))) {
			try {
				// A stored value that fails to decrypt is only logged, leaving the field empty and
				// the box unchecked.
				mPassWord.setText(Encrypter.decode(pref.getString("pwd", "")));
				mKeepPassword.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Button loginButton = (Button) findViewById(R.id.Login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed but the password is not, so spaces in a password count.
				String name = mUserName.getText().toString().trim();
				String pwd = mPassWord.getText().toString();
				if ("".equals(name) || "".equals(pwd)) {
					Toast.makeText(login.this, "请输入用户名和密码!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (NetworkUtil.netCheckin(login.this)) {
					// netCheckin shows its own message when offline, so nothing else is needed on
					// false.
					new LoginTask().execute(name, pwd);
				}
			}
		});
	}

	class LoginTask extends AsyncTask<String, String, JSONObject> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on the UI
		 * thread.
		 */
		private String name;
		private String pwd;

		@Override
		protected JSONObject doInBackground(String... params) {
			name = params[0];
			pwd = params[1];
			BAMethod ba = new BAMethod("com.ebig.ba.bainterface.PhoneAppBAInterface", "", ConstSet.base);
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("moduleid", "all");
			properties.put("methodName", "login");
			properties.put("callbackRely", "");
			List<Object> ls = new ArrayList<Object>();
			ls.add(name);
			ls.add(pwd);
			properties.put("params", ls);
			try {
				// A result that is not a JSONObject throws ClassCastException and is handled like
				// any other failure below.
				return (JSONObject) ba.invoke(properties);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					return new JSONObject().put("error", "登录失败:" + e.getMessage());
				} catch (Exception e1) {
					// Fallback if building the error object fails. An empty object has no "error",
					// so onPostExecute goes on to getJSONObject("data"), which throws and ends in
					// its own failure toast.
					return new JSONObject();
				}
			}
		}

		@Override
		protected void onPostExecute(JSONObject obj) {
			try {
				if (obj.has("error")) {
					Toast.makeText(login.this, obj.get("error").toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject data = obj.getJSONObject("data");
				// Encrypted once; the same text goes to the application object and, if kept, to
				// the preferences.
				String encrypted = Encrypter.encode(pwd);
				appstate.setSessionid(data.getString("sessionid"));
				appstate.setUsername(name);
				appstate.setPassword(encrypted);
				appstate.setPhonemodules(data.getString("phonemodules"));
				appstate.setSessioncustomid(data.getString("sessioncustomid"));
				appstate.setAccount_type(data.getString("account_type"));
				// validhours arrives as text. A non-numeric value throws NumberFormatException,
				// caught below, after the earlier session fields were already set.
				appstate.setDefaultExpiresTime(Long.parseLong(data.getString("validhours")));

				boolean keep = mKeepPassword.isChecked();
				SharedPreferences.Editor editor = getSharedPreferences("logininfo", MODE_PRIVATE).edit();
				editor.putString("username", name);
				editor.putString("keeppassword", keep ? "true" : "false");
				// Unchecking clears any stored password, so the next launch shows an empty
				// password field.
				editor.putString("pwd", keep ? encrypted : "");
				editor.commit();

				startActivity(new Intent(login.this, MainActivity.class));
				// Finishing takes the login screen off the back stack, so Back from MainActivity
				// does not return here.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(login.this, "登录失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}

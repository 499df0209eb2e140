/*
 * Lets the signed-in user change the shared profile. onCreate fills the form once from the
 * GlobalConfig user. The gender, birthday and phone rows change only through dialogs that write
 * mGender, mBirthday or mPhone together with the row's text. Company, job and address are kept
 * only in their TextViews. save() builds a fresh User from all of these, sends it on a background
 * thread and comes back to the UI thread through runOnUiThread, because views and the shared user
 * are touched only there.
 */
package com.alritia.solareb.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;

import org.json.JSONObject;

/**
 * 编辑个人资料: fills the form from GlobalConfig's user and saves it with
 * Transport.changeUserInfo (Account/ChangeMemberInfo). The shared user is changed only after the
 * server accepted the new values.
 */
public class PersonalEdit extends BaseActivity implements View.OnClickListener {

	private Context mContext = this;
	/**
	 * Taken from the GlobalConfig singleton when the activity is constructed; save() writes the
	 * accepted values into this same object, not into a copy.
	 */
	private User gUser = GlobalConfig.getInstance().user;

	/**
	 * These three are typed in place; the TextView rows below are changed only through the dialogs
	 * their containers open.
	 */
	private EditText mEditName, mEditRealname, mEditEmail;
	private TextView mTvGender, mTvBirthday, mTvPhone, mTvCompany, mTvJob, mTvAddress;

	/**
	 * Values chosen in the dialogs; they are sent on save. gender is "1" for 男 and "2" for 女,
	 * as the platform logins store it.
	 */
	private String mGender, mBirthday, mPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_edit);

		// initialViews must run before initialData, which writes into the views it looks up.
		initialViews();
		initialData();
	}

	private void initialViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_personal_edit_save).setOnClickListener(this);

		mEditName = (EditText) findViewById(R.id.edit_personal_edit_name);
		mEditRealname = (EditText) findViewById(R.id.edit_personal_edit_realname);
		mEditEmail = (EditText) findViewById(R.id.edit_personal_edit_email);
		mTvGender = (TextView) findViewById(R.id.tv_personal_edit_gender);
		mTvBirthday = (TextView) findViewById(R.id.tv_personal_edit_birthday);
		mTvPhone = (TextView) findViewById(R.id.tv_personal_edit_phone);
		mTvCompany = (TextView) findViewById(R.id.tv_personal_edit_company);
		mTvJob = (TextView) findViewById(R.id.tv_personal_edit_job);
		mTvAddress = (TextView) findViewById(R.id.tv_personal_edit_address);

		findViewById(R.id.container_personal_edit_gender).setOnClickListener(this);
		findViewById(R.id.container_personal_edit_birthday).setOnClickListener(this);
		findViewById(R.id.container_personal_edit_phone).setOnClickListener(this);
		findViewById(R.id.container_personal_edit_company).setOnClickListener(this);
		findViewById(R.id.container_personal_edit_job).setOnClickListener(this);
		findViewById(R.id.container_personal_edit_address).setOnClickListener(this);
	}

	private void initialData() {
		// The dialog-backed values start from the shared user. The birthday pattern is anchored
		// and needs exactly eight digits, so a value that already has dashes passes through
		// unchanged, and the picker and save() both see the dashed form.
		mGender = gUser.gender;
		// Login stores yyyy-MM-dd; the 我的 tab's refresh stores the server's yyyyMMdd
		mBirthday = gUser.birthday.replaceFirst("^(\\d{4})(\\d{2})(\\d{2})$", "$1-$2-$3");
		mPhone = gUser.phone;

		mEditName.setText(gUser.nickname);
		mEditRealname.setText(gUser.realName);
		mEditEmail.setText(gUser.email);
		// The row shows the word, while mGender keeps whatever code the user had until a new
		// choice is made.
		mTvGender.setText(genderName(mGender));
		mTvBirthday.setText(mBirthday);
		mTvPhone.setText(mPhone);
		mTvCompany.setText(gUser.company);
		mTvJob.setText(gUser.occupation);
		mTvAddress.setText(gUser.address);
	}

	@Override
	public void onClick(View v) {
		// Company, job and address share one text dialog, which is told which row to write back
		// into.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_personal_edit_save:
			save();
			break;
		case R.id.container_personal_edit_gender:
			showGenderDialog();
			break;
		case R.id.container_personal_edit_birthday:
			showBirthdayDialog();
			break;
		case R.id.container_personal_edit_phone:
			showPhoneDialog();
			break;
		case R.id.container_personal_edit_company:
			showEditDialog(mTvCompany);
			break;
		case R.id.container_personal_edit_job:
			showEditDialog(mTvJob);
			break;
		case R.id.container_personal_edit_address:
			showEditDialog(mTvAddress);
			break;
		default:
			break;
		}
	}

	// "1" 男, "2" 女; QQ logins store the words themselves.
	private String genderName(String gender) {
		// Gives 男 for "1" or 男, 女 for "2", "0" or 女, and empty text for anything else; equals is
		// called on gender, so it must not be null.
		if (gender.equals("1") || gender.equals("男")) {
			return "男";
		} else if (gender.equals("2") || gender.equals("0") || gender.equals("女")) {
			return "女";
		}
		return "";
	}

	private void showGenderDialog() {
		// The order of items fixes the code: index 0 becomes "1" and index 1 becomes "2".
		final String[] items = { "男", "女" };
		new AlertDialog.Builder(mContext).setTitle("性别")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the code, not the word, so save() sends "1" or "2" even when the
						// user started with a word from a QQ login.
						mGender = which == 0 ? "1" : "2";
						mTvGender.setText(items[which]);
					}
				}).show();
	}

	// birthday is kept as yyyy-MM-dd
	private void showBirthdayDialog() {
		// Picker start when mBirthday does not parse: year 1970, month index 0 (January), day 1.
		int year = 1970, month = 0, day = 1;
		try {
			String[] parts = mBirthday.split("-");
			year = Integer.parseInt(parts[0]);
			// DatePickerDialog months are zero-based, so a stored "08" becomes 7; onDateSet adds
			// the 1 back.
			month = Integer.parseInt(parts[1]) - 1;
			day = Integer.parseInt(parts[2]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// %02d pads month and day so the value keeps the dashed shape the parser above
				// expects; monthOfYear 0 and day 5 give "-01-05" after the year.
				mBirthday = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
				mTvBirthday.setText(mBirthday);
			}
		}, year, month, day).show();
	}

	/**
	 * Company, job and address: one line of text typed in dialog_edit, written back into the row.
	 */
	private void showEditDialog(final TextView target) {
		// The input starts from the row's current text. Only OK writes back, so closing the dialog
		// any other way leaves the row as it was.
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View view = getLayoutInflater().inflate(R.layout.dialog_edit, null);
		dialog.setContentView(view);
		final EditText editInput = (EditText) view.findViewById(R.id.edit_dialog_input);
		editInput.setText(target.getText());
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed here because save() reads these rows as they stand.
				target.setText(editInput.getText().toString().trim());
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * A new phone number is taken only after the server verified its SMS code (as at register).
	 */
	private void showPhoneDialog() {
		// A new view and new buttons are inflated for every dialog, so state from an earlier phone
		// dialog does not carry over.
		View view = getLayoutInflater().inflate(R.layout.phone_edit, null);
		final EditText editPhone = (EditText) view.findViewById(R.id.edit_phone_edit_phone);
		final EditText editCode = (EditText) view.findViewById(R.id.edit_phone_edit_phone_verify_code);
		final Button btnGetCode = (Button) view.findViewById(R.id.btn_phone_edit_get_phone_verify_code);
		// Pre-filled with the current number, so asking for a code right away targets the phone
		// already on file.
		editPhone.setText(mPhone);
		btnGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phone = editPhone.getText().toString().trim();
				// Only emptiness is checked on this side.
				if (phone.length() <= 0) {
					showToast("请填写手机号");
					return;
				}
				// Disabled while the request runs. It is enabled again after any error, but stays
				// disabled once the code was sent, for as long as this dialog is open.
				btnGetCode.setEnabled(false);
				new Thread() {
					public void run() {
						BaseParserResult res = Transport.getInstance().getSMSVerifyCode(phone);
						// res.code below zero means the request itself failed; otherwise res.data
						// holds the server's ErrCode and ErrMsg, with 0 meaning success.
						if (res.code < 0) {
							showToast("发生错误：" + res.message);
						} else {
							try {
								JSONObject jObject = res.data;
								int errCode = jObject.getInt("ErrCode");
								String errMsg = jObject.getString("ErrMsg");
								if (errCode != 0) {
									showToast("获取短信验证码错误：" + errMsg);
								} else {
									showToast("验证码已发送");
									return;
								}
							} catch (Exception e) {
								showToast("获取短信验证码异常：" + e.getMessage());
								e.printStackTrace();
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnGetCode.setEnabled(true);
							}
						});
					};
				}.start();
			}
		});

		// Both buttons are declared with no listener so that they exist; the negative one only
		// closes the dialog.
		final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("修改手机号").setView(view)
				.setPositiveButton("确定", null).setNegativeButton("取消", null).create();
		// getButton returns null until the dialog has been shown, so show() must come before the
		// listener below is attached.
		dialog.show();
		// Set after show so that a failed check leaves the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phone = editPhone.getText().toString().trim();
				final String code = editCode.getText().toString().trim();
				// Both the number and the code are needed before anything is sent.
				if (phone.length() <= 0 || code.length() <= 0) {
					showToast("请填写手机号和验证码");
					return;
				}
				// Verification runs off the UI thread; on any failure only a toast appears and the
				// dialog stays open for another try.
				new Thread() {
					public void run() {
						BaseParserResult res = Transport.getInstance().verifyPhone(phone, code);
						if (res.code < 0) {
							showToast("发生错误：" + res.message);
							return;
						}
						try {
							JSONObject jObject = res.data;
							int errCode = jObject.getInt("ErrCode");
							String errMsg = jObject.getString("ErrMsg");
							if (errCode != 0) {
								showToast("短信验证码错误：" + errCode + ", " + errMsg);
							} else {
								// mPhone is written only here, on the UI thread, together with the
								// row text and the dismissal.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mPhone = phone;
										mTvPhone.setText(phone);
										dialog.dismiss();
									}
								});
							}
						} catch (Exception e) {
							showToast("短信验证码验证异常：" + e.getMessage());
							e.printStackTrace();
						}
					};
				}.start();
			}
		});
	}

	private void save() {
		// A separate User keeps gUser as it was if the request fails. Height is not on the form,
		// so it is taken from the shared user and sent unchanged.
		final User info = new User();
		info.nickname = mEditName.getText().toString().trim();
		info.realName = mEditRealname.getText().toString().trim();
		info.email = mEditEmail.getText().toString().trim();
		info.gender = mGender;
		info.birthday = mBirthday;
		info.phone = mPhone;
		// These three rows are read from their TextViews because their dialog writes only the
		// text.
		info.company = mTvCompany.getText().toString();
		info.occupation = mTvJob.getText().toString();
		info.address = mTvAddress.getText().toString();
		info.height = gUser.height;

		// The nickname is required after trimming; every other field may be empty.
		if (info.nickname.length() <= 0) {
			showToast("请填写昵称");
			return;
		}
		// Email is optional, but a non-empty value must match as a whole, because String.matches
		// tests the entire string. At least one dot-part is needed after the @ part, so a host
		// with no dot is refused.
		if (info.email.length() > 0 && info.email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") == false) {
			showToast("Email格式不正确");
			return;
		}

		final Button btnSave = (Button) findViewById(R.id.btn_personal_edit_save);
		// Disabled against a second send while the request is out; it is enabled again only when
		// the save failed.
		btnSave.setEnabled(false);
		new Thread() {
			public void run() {
				// Stays false on every failure path: a transport error, a non-zero ErrCode, or a
				// reply that cannot be read.
				boolean saved = false;
				BaseParserResult res = Transport.getInstance().changeUserInfo(info);
				if (res.code < 0) {
					showToast("发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0) {
							showToast("发生错误：" + errCode + ", " + errMsg);
						} else {
							saved = true;
						}
					} catch (Exception e) {
						showToast("发生错误：" + e.getMessage());
						e.printStackTrace();
					}
				}
				// Copied into a final local so the Runnable can read it.
				final boolean ok = saved;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							// Only the fields the form edits are copied back; height was sent from
							// gUser unchanged and needs no copy.
							gUser.nickname = info.nickname;
							gUser.realName = info.realName;
							gUser.email = info.email;
							gUser.gender = info.gender;
							gUser.birthday = info.birthday;
							gUser.phone = info.phone;
							gUser.company = info.company;
							gUser.occupation = info.occupation;
							gUser.address = info.address;
							Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
							// Leaves the screen only after a save the server accepted; on failure
							// the user stays on the form with their edits.
							finish();
						} else {
							btnSave.setEnabled(true);
						}
					}
				});
			};
		}.start();
	}

	// 显示一个toast, from any thread.
	private void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

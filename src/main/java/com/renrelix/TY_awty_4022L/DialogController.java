/*
 * Builds and drives the game's in-app dialogs. The constructor picks a layout by a type code,
 * fills it from the shared labels array and the passed args, registers this object as its click,
 * spinner and radio listener, and hands the view to the UI thread. onClick then switches on the
 * same type code to check input and either send a command through GameState.sendCommand or write
 * login fields into GameLoop. setLabels must run before any type that reads labels is built. The
 * static dialogView, selectedChannel and labels are shared by all instances, so the static helpers
 * always work on the newest dialog.
 */
package com.renrelix.TY_awty_4022L;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * One instance serves one dialog. The type fixed in the constructor picks both the layout that is
 * built and the branch of onClick that handles its buttons.
 */
public final class DialogController implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener{
	
	/**
	 * The constructor handles 100, 1, 2, 3, 5, 11, 12, 13, 14, 15 and 16. Any other value builds
	 * nothing, and onClick then ignores every click.
	 */
	private byte type = 0;
	/**
	 * Filled by setLabels. The chat types read up to labels[30], so at least 31 entries are
	 * needed. Entries 0 and 1 are the on/off texts that a flag bit of 0 or 1 selects in the
	 * channel names.
	 */
	private static String[] labels;
	
	AlertDialog alertDialog;
	/**
	 * Static, so readInput, insertSymbol and toggleChannel always act on the most recently
	 * inflated dialog.
	 */
	public static View dialogView;

	/**
	 * Spinner index 0–7. It is static, so a reopened chat dialog goes back to the last channel
	 * through setSelection. selectChannelByPrefix can also set it.
	 */
	static int selectedChannel;
	/**
	 * Per-instance spinner entries for types 3 and 15. toggleChannel edits one entry in place and
	 * builds a new adapter over the same array.
	 */
	private String[] channelNames;
	/**
	 * Only set for types 5 and 11–13. onClick uses it to decide how many extra code fields to read
	 * and join.
	 */
	private int argCount;

	/**
	 * args is only read for types 5 and 11–13, so other types never touch it. GameMidlet.activity
	 * must already exist, because every branch inflates or builds against it.
	 */
	public DialogController(byte type, String[] args) {
		this.type = type;
		switch(type) {
		case 100:// Quit confirmation
			// Unlike the other types, the quit confirmation is a plain AlertDialog that is created
			// and shown at once, with no inflated view and no ViewAddTask.
			alertDialog = new AlertDialog.Builder(GameMidlet.activity).create();
			alertDialog.setTitle("注意");
			alertDialog.setMessage("真的要退出吗？(官方Q群：123456789)");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new QuitDialogClickListener(this));
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DismissDialogClickListener(this));
			alertDialog.show();
			break;
		case 1:// Role creation
			// Each branch that inflates replaces the static dialogView, so from here on readInput
			// sees only this layout.
			dialogView = ((LayoutInflater)GameMidlet.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_invite, null);
			((TextView)dialogView.findViewById(R.id.inviterTextView)).setText(labels[15]+labels[3]);
			((Button)dialogView.findViewById(R.id.test_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.cancel_btn)).setOnClickListener(this);
			// Adding the view is handed to runOnUiThread, so the constructor itself never attaches
			// it from the calling thread.
			GameMidlet.activity.runOnUiThread(new ViewAddTask());
			break;
		case 5:// Pay_cz
		case 11:// ACK
		case 12:
		case 13:
			dialogView = ((LayoutInflater)GameMidlet.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_code, null);
			// The args[0] handling below runs for any count, so args must have at least one
			// element.
			argCount = args.length;
			// Each arg shown loses its leading 'N' first. Every arg read here must be non-empty,
			// or charAt(0) throws.
			if(args[0].charAt(0) == 'N') args[0] = args[0].substring(1);
			((TextView)dialogView.findViewById(R.id.infoTextView)).setText(args[0]);
			// With three or more args only args[2] gets a label and args[1] is left as is. With
			// exactly two, the second pair is shown and the first extra pair is hidden. With one,
			// all extra fields are hidden.
			if(argCount > 2){
				if(args[2].charAt(0) == 'N') args[2] = args[2].substring(1);
				((TextView)dialogView.findViewById(R.id.reinfoTextView)).setText(args[2]);
			}else 
				if(argCount > 1){
					if(args[1].charAt(0) == 'N') args[1] = args[1].substring(1);
					((TextView)dialogView.findViewById(R.id.reinfoTextView2)).setText(args[1]);
					// When the second prompt contains this substring, the matching field is filled
					// in with a preset message that the user can edit.
					if(args[1].indexOf("输入推荐信息") != -1)
						((EditText)dialogView.findViewById(R.id.excodeEditText2)).setText("兄弟是我啊，赶紧来玩新版统一ol");
					((TextView)dialogView.findViewById(R.id.reinfoTextView)).setVisibility(View.GONE);
					((EditText)dialogView.findViewById(R.id.excodeEditText)).setVisibility(View.GONE);
				}else{
					((TextView)dialogView.findViewById(R.id.reinfoTextView2)).setVisibility(View.GONE);
					((EditText)dialogView.findViewById(R.id.excodeEditText2)).setVisibility(View.GONE);
					((TextView)dialogView.findViewById(R.id.reinfoTextView)).setVisibility(View.GONE);
					((EditText)dialogView.findViewById(R.id.excodeEditText)).setVisibility(View.GONE);
				}
			((Button)dialogView.findViewById(R.id.ok_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.cancel_btn2)).setOnClickListener(this);
			// Asks for a new layout pass after the visibility changes above, before the view is
			// handed over.
			dialogView.requestLayout();
			GameMidlet.activity.runOnUiThread(new ViewAddTask());
			break;
		case 14:// Account entry
			dialogView = ((LayoutInflater)GameMidlet.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_account, null);
			((TextView)dialogView.findViewById(R.id.accountTextView)).setText(labels[16]);
			((TextView)dialogView.findViewById(R.id.cteTextView)).setText(labels[17]);
			Button okButton = ((Button)dialogView.findViewById(R.id.account_ok_btn));
			okButton.setText("确定");
			okButton.setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.account_cancel_btn)).setOnClickListener(this);
			GameMidlet.activity.runOnUiThread(new ViewAddTask());
			break;
		case 15:// Chat with item showcase
			// Each channel label ends with its on/off text taken from the channel flag bits
			channelNames = new String[] { (labels[2]+labels[(MessageHandler.channel>>2)&1]), (labels[3]+labels[(MessageHandler.channel>>6)&1]), (labels[4]+labels[(MessageHandler.channel>>3)&1]), (labels[5]+labels[(MessageHandler.channel>>5)&1]), (labels[6]+labels[MessageHandler.channel&1]), (labels[7]+labels[(MessageHandler.channel>>1)&1]), labels[30], "GM频道" };
			dialogView = ((LayoutInflater)GameMidlet.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_prog, null);
			((TextView)dialogView.findViewById(R.id.userTextView)).setText(labels[29]);
			TextView messageView = ((TextView)dialogView.findViewById(R.id.messageTextView));
			// Looks up the showcased item through itemCursor, and String.valueOf turns the stored
			// value into text. Example: a value of "xSword*3@rest" splits on '@' to "xSword*3",
			// loses its first character to give "Sword*3", then splits on '*', so "Sword" is
			// shown.
			String itemParts[] = GameDisplay.splitStrings(String.valueOf(GameState.bagItems[GameState.itemCursor.bagIndex(0)].get(GameState.itemCursor.itemKey())), '@');
			String itemText = itemParts[0].substring(1);
			String itemFields[] = GameDisplay.splitStrings(itemText, '*');
			messageView.setText(labels[11]+"展示:"+itemFields[0]);
			((Button)dialogView.findViewById(R.id.cL_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.cW_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.S_Y_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.S_N_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.cE_btn)).setOnClickListener(this);
			Spinner spinner2 = ((Spinner)dialogView.findViewById(R.id.channelSpinner));
			ArrayAdapter adapter = new ArrayAdapter(GameMidlet.activity, R.layout.spinner_item, channelNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter);
			spinner2.setOnItemSelectedListener(this);
			// Restores the channel last chosen in any chat dialog, since selectedChannel is
			// static.
			spinner2.setSelection(selectedChannel);
			// The recipient row is hidden when there is no target or the target is the player's
			// own name. Otherwise it is filled in with that target.
			if(GameState.targetName == null || GameState.targetName.equals(GameState.player.text)) {
				((TextView)dialogView.findViewById(R.id.userTextView)).setVisibility(View.GONE);
				((EditText)dialogView.findViewById(R.id.userEditText)).setVisibility(View.GONE);
			}
			else
				((EditText)dialogView.findViewById(R.id.userEditText)).setText(GameState.targetName);
			GameMidlet.activity.runOnUiThread(new ViewAddTask());
			break;
		case 3://User Talk
			// Worked example of the flag bits: entry 0 reads bit 2, entry 1 bit 6, entry 2 bit 3,
			// entry 3 bit 5, entry 4 bit 0 and entry 5 bit 1. With MessageHandler.channel == 4,
			// only entry 0 gets labels[1] and the rest get labels[0]. Entries 6 and 7 carry no
			// flag.
			this.channelNames = new String[] { (labels[2]+labels[(MessageHandler.channel>>2)&1]), (labels[3]+labels[(MessageHandler.channel>>6)&1]), (labels[4]+labels[(MessageHandler.channel>>3)&1]), (labels[5]+labels[(MessageHandler.channel>>5)&1]), (labels[6]+labels[MessageHandler.channel&1]), (labels[7]+labels[(MessageHandler.channel>>1)&1]), labels[30], "GM频道" };
			dialogView = ((LayoutInflater)GameMidlet.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_prog, null);
			((TextView)dialogView.findViewById(R.id.userTextView)).setText(labels[29]);
			((TextView)dialogView.findViewById(R.id.messageTextView)).setText(labels[11]);
			((Button)dialogView.findViewById(R.id.cL_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.cW_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.S_Y_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.S_N_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.cE_btn)).setOnClickListener(this);
			Spinner spinner = ((Spinner)dialogView.findViewById(R.id.channelSpinner));
			ArrayAdapter adapter2 = new ArrayAdapter(GameMidlet.activity, R.layout.spinner_item, this.channelNames);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter2);
			spinner.setOnItemSelectedListener(this);
			spinner.setSelection(selectedChannel);
			if(GameState.targetName == null || GameState.targetName.equals(GameState.player.text)) {
				((TextView)dialogView.findViewById(R.id.userTextView)).setVisibility(View.GONE);
				((EditText)dialogView.findViewById(R.id.userEditText)).setVisibility(View.GONE);
			}
			else
				((EditText)dialogView.findViewById(R.id.userEditText)).setText(GameState.targetName);
			dialogView.requestLayout();
			GameMidlet.activity.runOnUiThread(new ViewAddTask());
			break;
		case 2:// Account and password
			// Shares the account layout with type 14 but sets none of the label texts, so the
			// layout's own texts remain.
			dialogView = ((LayoutInflater)GameMidlet.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_account, null);
			((Button)dialogView.findViewById(R.id.account_ok_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.account_cancel_btn)).setOnClickListener(this);
			GameMidlet.activity.runOnUiThread(new ViewAddTask());
			break;
		case 16:// GM message
			dialogView = ((LayoutInflater)GameMidlet.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_gm, null);
			((Button)dialogView.findViewById(R.id.gm_S_Y_btn)).setOnClickListener(this);
			((Button)dialogView.findViewById(R.id.gm_cancel_btn)).setOnClickListener(this);
			GameMidlet.activity.runOnUiThread(new ViewAddTask());
			break;
		}
	}

	public final static int getCode() {
		return 232;
	}

	/**
	 * Offset Session.decodeString subtracts from each number. No key is given here: the offset is
	 * null, so decodeString fails on it and returns null for the hidden strings.
	 */
	public final static Integer getCodeOffset() {
		return null;
	}

	/**
	 * Each branch checks the view id, so a click from a view that is not handled does nothing.
	 * Validation failures return after showing a message and leave the dialog open.
	 */
	public final void onClick(View view) {
		switch(type) {
		case 100:// Quit confirmation
			break;
		case 1:// Role creation
			if(view.getId() == R.id.cancel_btn)
				GameMidlet.dismissDialog();
			else if(view.getId() == R.id.test_btn) {
				GameLoop.userName = readInput(R.id.nameEditText);
				// The invite field is only read once data is loaded. A missing or empty invite
				// becomes "0", so inviteCode is never empty after this.
				if(GameLoop.dataLoaded)
					GameLoop.inviteCode = readInput(R.id.inviteEditText);
				else
					GameLoop.inviteCode = "0";
				if(GameLoop.inviteCode == null || GameLoop.inviteCode.equals(""))
					GameLoop.inviteCode = "0";
				// Checks run in order: forbidden characters, reserved or guest names, blank, then
				// byte length. The first failure shows its message and stops.
				if(!isValidText(GameLoop.userName)) {
					GameMidlet.showMessage(labels[10]);
					return;
				}
				if(GameLoop.userName.equals(labels[11]) || GameLoop.userName.indexOf("游客") != -1) {
					GameMidlet.showMessage(labels[12]);
					return;
				}
				// readInput trims and isValidText rejects spaces, so this only catches the empty
				// string, which passes isValidText.
				if(GameLoop.userName.trim().length() <= 0) {
					GameMidlet.showMessage(labels[13]);
					return;
				}
				// getBytes uses the platform charset, UTF-8 on Android, so each CJK character
				// counts 3 bytes. Five such characters give 15 bytes and pass, while six give 18
				// and are refused.
				if(GameLoop.userName.getBytes().length > 15) {
					GameMidlet.showMessage(labels[14]);
					return;
				}
				RadioGroup group = (RadioGroup)dialogView.findViewById(R.id.raceRadioGroup);
				int checkedId = group.getCheckedRadioButtonId();
				// When neither shen nor wu is checked, including when no button is checked (-1),
				// the race falls back to xian.
				if(checkedId == R.id.shen_race)
					GameLoop.race = "shen";
				else if(checkedId == R.id.wu_race)
					GameLoop.race = "wu";
				else
					GameLoop.race = "xian";
				GameLoop.loginMode = 2;
				GameLoop.showConnectHint = false;
				GameLoop.setState((byte) 4);
				GameState.roleInputPending = false;
				GameMidlet.dismissDialog();
			}
			break;
		case 5:// Pay_cz
			if(view.getId() == R.id.cancel_btn2)
				GameMidlet.dismissDialog();
			else if(view.getId() == R.id.ok_btn) {
				String payCode = readInput(R.id.codeEditText);
				String payCode2 = readInput(R.id.excodeEditText2);
				// isAlphanumeric accepts only ASCII letters and digits and returns true for an
				// empty string, so empty codes pass this check.
				if(isAlphanumeric(payCode) && isAlphanumeric(payCode2)) {
					GameState.sendCommand("pay_cz", "0", GameState.targetName, payCode, payCode2, false);
					GameMidlet.dismissDialog();
				} else
					GameMidlet.showMessage(labels[17]);
			}
			break;
		case 11:// ACK
		case 12:
		case 13:
			if(view.getId() == R.id.cancel_btn2)
				GameMidlet.dismissDialog();
			else if(view.getId() == R.id.ok_btn) {
				String code0 = readInput(R.id.codeEditText);
				// Type 12 skips isValidText, so its first code may contain spaces, '|', '@' or
				// '&', but never a backslash. Codes are joined with single spaces in field order
				// codeEditText, excodeEditText2, excodeEditText. Example: argCount 3 with "A",
				// "B", "C" sends "A B C".
				if((!hasBackslash(code0)) && (isValidText(code0) || type == 12) && code0.length() > 0) {
					StringBuffer buf = new StringBuffer(code0);
					if(argCount > 1) {
						String code1 = readInput(R.id.excodeEditText2);
						if(isValidText(code1) && code1.length() > 0)
							buf.append(' ').append(code1);
						else{
							GameMidlet.showMessage(labels[17]);
							return;
						}
					}
					if(argCount > 2){
						String code2 = readInput(R.id.excodeEditText);
						if(isValidText(code2) && code2.length() > 0)
							buf.append(' ').append(code2.trim());
						else{
							GameMidlet.showMessage(labels[17]);
							return;
						}
					}
					GameState.sendCommand("ack", "0", GameState.pendingCmd, buf.toString(), null, false);
					GameMidlet.dismissDialog();
				} else
					GameMidlet.showMessage(labels[17]);
			}
			break;
		case 14:// Account entry
			if(view.getId() == R.id.account_cancel_btn)
				GameMidlet.dismissDialog();
			else if(view.getId() == R.id.account_ok_btn) {
				// No format check here. The lowercased account and the password are stored, then
				// each login input's text is set and its buffer cleared and refilled, so text and
				// buffer hold the same values.
				GameLoop.account = readInput(R.id.accountEditText).toLowerCase();
				GameLoop.password = readInput(R.id.passwordEditText);
				GameLoop.loginPage.firstInput.text = GameLoop.account;
				GameLoop.loginPage.firstInput.buffer.setLength(0);
				GameLoop.loginPage.secondInput.buffer.setLength(0);
				GameLoop.loginPage.secondInput.text = GameLoop.password;
				GameLoop.loginPage.firstInput.buffer.append(GameLoop.account);
				GameLoop.loginPage.secondInput.buffer.append(GameLoop.password);
				GameMidlet.dismissDialog();
			}
			break;
		case 2:// Account and password
			if(view.getId() == R.id.account_cancel_btn)
				GameMidlet.dismissDialog();
			else if(view.getId() == R.id.account_ok_btn) {
				String loginAccount = readInput(R.id.accountEditText).toLowerCase();
				// The account is measured after trimming and lowercasing and must be 3–11
				// characters long. isValidText then rejects backslash, space, '|', '@' and '&'.
				int length = loginAccount.length();
				if(length == 0) {
					GameMidlet.showMessage("账号不能为空！");
					return;
				}
				if(length < 3 || length > 11) {
					GameMidlet.showMessage("账号必须帐号3-11个小写字母或数字！");
					return;
				}
				else if(!isValidText(loginAccount)) {
					GameMidlet.showMessage("您输入了非法字符！");
					return;
				}
				String loginPassword = readInput(R.id.passwordEditText);
				length = loginPassword.length();
				if(length <= 0) {
					GameMidlet.showMessage("密码不能为空！");
					return;
				}
				else if(length < 5 || length > 16 || !isValidText(loginPassword)) {
					GameMidlet.showMessage("密码5-16个小写字母或数字");
					return;
				}
				GameLoop.account = loginAccount;
				GameLoop.password = loginPassword;
				GameLoop.loginMode = 15;
				GameLoop.showConnectHint = false;
				GameLoop.setState((byte) 4);
				GameMidlet.dismissDialog();
			}
			break;
		case 16:// GM message
			if(view.getId() == R.id.gm_cancel_btn)
				GameMidlet.dismissDialog();
			else if(view.getId() == R.id.gm_S_Y_btn) {
				String name = readInput(R.id.gm_codeEditText);
				if(hasBackslash(name))
					GameMidlet.showMessage(labels[17]);
				else if(name.equals("")){
					GameMidlet.showMessage(labels[19]);
				} else {
					// GM text goes out as a chat command to target "-1" on channel code "2",
					// prefixed "/gm ". The same text is then echoed into the local message list.
					GameState.sendCommand("chat", "0", "-1", "2", "/gm " + name, false);

					StringBuffer buf = new StringBuffer("@7[");
					buf.append("gm频道]");
					buf.append(" 对gm").append("说:");
					buf.append(name);
					MessageHandler.addMessage("-1", buf.toString(), 1,"0");
					GameMidlet.dismissDialog();
				}
			}
			break;
		case 15:// Chat with item showcase
			if(view.getId() == R.id.cW_btn)
				GameMidlet.dismissDialog();
			else if(GameMidlet.version.indexOf("X.") == -1 && view.getId() == R.id.cE_btn)
				GameMidlet.openSymbolGrid();
			else if(view.getId() == R.id.S_Y_btn) {
				// Entries 6 and 7 carry no on/off flag, so they cannot be toggled.
				if(selectedChannel == 7 || selectedChannel == 6)
					return;
				toggleChannel(0, selectedChannel);
			} else if(view.getId() == R.id.S_N_btn) {
				if(selectedChannel == 7 || selectedChannel == 6)
					return;
				toggleChannel(1, selectedChannel);
			} else if(view.getId() == R.id.cL_btn) {
				if(hasBackslash(readInput(R.id.userEditText)) || hasBackslash(readInput(R.id.messageEditText)))
					GameMidlet.showMessage(labels[17]);
				else {
					String message = readInput(R.id.messageEditText);
					if(message == null || message.trim().equals(""))
						GameMidlet.showMessage(labels[19]);
					else {
						// Unlike the constructor, this splits on ' ' before '*' and keeps the
						// first character. Example: "Sword*3 x" gives "Sword".
						String shownName = GameDisplay.splitStrings(GameDisplay.splitStrings(String.valueOf(GameState.bagItems[GameState.itemCursor.bagIndex(0)].get(GameState.itemCursor.itemKey())),' ')[0],'*')[0];
						String target = readInput(R.id.userEditText);
						// An empty recipient is sent as target "-1". The payload adds the shown
						// name in "@0[...@0]" and then the item key between '|' marks.
						if(target.length() <= 0)
							GameState.sendCommand("chat1", "0", "-1", String.valueOf(toChannelCode(selectedChannel)), message + "@0" + "[展示:"+ shownName + "@0]|" + GameState.itemCursor.itemKey() + "|", false);
						else
							GameState.sendCommand("chat1", "0", target, String.valueOf(toChannelCode(selectedChannel)), message + "@0" + "[展示:" + shownName + "@0]|" + GameState.itemCursor.itemKey() + "|", false);
						StringBuffer buf = new StringBuffer("@7[");
						// Channel 6 takes labels[30], as the spinner does. The others take
						// labels[index+2], so index 3 uses labels[5], the spinner text without its
						// on/off suffix.
						buf.append(selectedChannel == 6 ? labels[selectedChannel+24] : labels[selectedChannel+2] );
						buf.append(']');
						// Most channels show "name:message". Channel 5 shows only the message, and
						// channels 1 and 6 show who it was said to.
						switch(selectedChannel) {
						default: {
							buf.append(GameState.player.text);
							buf.append(':');
							buf.append(message + "@0" + "[展示:"+ shownName + "@0]");
							break; }
						case 5:
							buf.append(message + "@0" + "[展示:"+ shownName + "@0]");
							break;
						case 1: case 6:
							buf.append(" 对").append(target).append("说:");
							buf.append(message + "@0" + "[展示:"+ shownName + "@0]");
							break;
						}
						// Channels 0 and 4 also set the player's speech bubble. Skipping name
						// length + 7 drops "@7[", ']' and ':' (5 characters) plus a two-character
						// label, so the bubble holds only the message when labels[2] or labels[6]
						// is two characters long.
						if(selectedChannel == 0 || selectedChannel == 4) {
							MessageHandler.addMessage("-1", buf.toString(), 0, GameState.itemCursor.itemKey());
							String bubbleText = buf.toString().substring(GameState.player.text.length()+7);
							// Wraps the bubble text to six glyph widths and stamps lastTalkTime
							// with the current frame time.
							GameState.player.chatLines = GameDisplay.splitToWidth(bubbleText, 6*GameDisplay.glyphWidth);
							GameState.player.lastTalkTime = GameLoop.frameTime;
						}else
							MessageHandler.addMessage("-1", buf.toString(), 1, GameState.itemCursor.itemKey());
						GameMidlet.dismissDialog();
					}
				}
			}
			break;
		case 3://User Talk
			if(view.getId() == R.id.cW_btn)
				GameMidlet.dismissDialog();
			else if(GameMidlet.version.indexOf("X.") == -1 && view.getId() == R.id.cE_btn)
				GameMidlet.openSymbolGrid();
			else if(view.getId() == R.id.S_Y_btn) {
				if(selectedChannel == 7 || selectedChannel == 6)
					return;
				toggleChannel(0, selectedChannel);
			} else if(view.getId() == R.id.S_N_btn) {
				if(selectedChannel == 7 || selectedChannel == 6)
					return;
				toggleChannel(1, selectedChannel);
			} else if(view.getId() == R.id.cL_btn) {
				if(hasBackslash(readInput(R.id.userEditText)) || hasBackslash(readInput(R.id.messageEditText)))
					GameMidlet.showMessage(labels[17]);
				else {
					String message = readInput(R.id.messageEditText);
					if(message == null || message.trim().equals(""))
						GameMidlet.showMessage(labels[19]);
					else {
						String target = readInput(R.id.userEditText);
						// GM channel 7 ignores the recipient and uses the same "/gm " command as
						// type 16. Other channels send to the typed target, or to "-1" when it is
						// empty.
						if(selectedChannel == 7)
							GameState.sendCommand("chat", "0", "-1", "2", "/gm " + message, false);
						else if(target.length() <= 0)
							GameState.sendCommand("chat", "0", "-1", String.valueOf(toChannelCode(selectedChannel)), message, false);
						else
							GameState.sendCommand("chat", "0", target, String.valueOf(toChannelCode(selectedChannel)), message, false);
						StringBuffer buf = new StringBuffer("@7[");
						if(selectedChannel == 7)
							buf.append("gm频道]");
						else {
							buf.append(selectedChannel == 6 ? labels[selectedChannel+24] : labels[selectedChannel+2] );
							buf.append(']');
						}
						switch(selectedChannel) {
						default: {
							buf.append(GameState.player.text);
							buf.append(':');
							buf.append(message);
							break; }
						case 5:
							buf.append(message);
							break;
						case 1: case 6:
							buf.append(" 对").append(target).append("说:");
							buf.append(message);
							break;
						case 7:
							buf.append(" 对gm").append("说:");
							buf.append(message);
							break;
						}
						if(selectedChannel == 0 || selectedChannel == 4) {
							MessageHandler.addMessage("-1", buf.toString(), 0, "0");
							String bubbleText = buf.toString().substring(GameState.player.text.length()+7);
							GameState.player.chatLines = GameDisplay.splitToWidth(bubbleText, 6*GameDisplay.glyphWidth);
							GameState.player.lastTalkTime = GameLoop.frameTime;
						}else
							MessageHandler.addMessage("-1", buf.toString(), 1, "0");
						GameMidlet.dismissDialog();
					}
				}
			}
			break;
		}
	}

	/**
	 * Acts only for type 100. After either choice, and also for any other checked id, it closes
	 * the dialog and turns drawing and input back on.
	 */
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		if(type != 100)
			return;
		if(checkedId == R.id.O_btn) {
			// In state 3 a yes sets Session.quitting, exits, prepares the quit and sends the quit
			// command, while a no resumes the game. In other states both choices just reset flags.
			if(GameLoop.state == 3) {
				Session.quitting = true;
				GameMidlet.exitApp();
				GameState.prepareQuit();
				GameState.sendCommand("quit", null, null, null, null, true);
			} else {
				GameMidlet.resetFlags();
			}
		} else if(checkedId == R.id.N_btn){
			if(GameLoop.state == 3) {
				GameState.resumeGame(0);
			} else {
				GameMidlet.resetFlags();
			}
		}
		alertDialog.dismiss();
		GameLoop.drawEnabled = true;
		MenuRenderer.inputEnabled = true;
		// Clearing GameMidlet.dialog and re-enabling input come before the wake-up below.
		GameMidlet.dialog = null;
		// notifyAll must run while holding the same monitor, or it throws
		// IllegalMonitorStateException. It wakes threads waiting on GameLoop.instance.
		synchronized(GameLoop.instance) {
			GameLoop.instance.notifyAll();
		}
	}

	/**
	 * Only records the index, which onClick and toggleChannel read later.
	 */
	public final void onItemSelected(AdapterView adapterview, View view, int index, long id) {
		 selectedChannel = index;
	}

	public final void onNothingSelected(AdapterView adapterview) {
	}

	/**
	 * Inserts "@" and the character at the cursor. When the text is empty or there is no
	 * selection, it replaces the whole text. It then posts message 2 to dialogHandler.
	 */
	protected final static void insertSymbol(char symbol) {
		// Needs the current dialogView to contain messageEditText, so it fits only type 3 and 15
		// dialogs.
		EditText editText = (EditText)dialogView.findViewById(R.id.messageEditText);
		Editable talk = editText.getText();
		if(talk.length() == 0)
			editText.setText("@"+symbol);
		else {
			int position = editText.getSelectionStart();
			if(position < 0)
				editText.setText("@"+symbol);
			else{
				// Example: with "hi", cursor at 1 and symbol 'a', the text becomes "h@ai". The
				// edited buffer is then set back into the field.
				talk.insert(position, "@"+symbol);
				editText.setText(talk);
			}
		}
		// The message carries only what == 2 and no payload.
		Message msg = new Message();
		msg.what = 2;
		GameMidlet.dialogHandler.sendMessage(msg);
	}
	
	// Maps a spinner index to the channel code sent to the server
	private static int toChannelCode(int index) {
		// Index 6, and any index outside 0–7, falls through to the default 7. Example: index 3
		// sends code 5.
		int value = 7;
		switch(index) {
		case 0: value = 2; break;
		case 1: value = 6; break;
		case 2: value = 3; break;
		case 3: value = 5; break;
		case 4: value = 0; break;
		case 5: value = 1; break;
		case 7: value = 8; break;
		}
		return value;
	}
	
	/**
	 * off == 0 marks the channel on and sends "0", and anything else marks it off and sends "1".
	 * Callers never pass channel 6 or 7.
	 */
	private void toggleChannel(int off, int channel) {
		Spinner spinner = (Spinner)dialogView.findViewById(R.id.channelSpinner);
		// Drops the last character of the entry and appends "开" when off is 0, else "关". This
		// relies on the on/off suffix from labels[0] or labels[1] being exactly one character.
		int length = this.channelNames[channel].length();
		String channelName = this.channelNames[channel].substring(0, length-1);
		this.channelNames[channel] = channelName + (off == 0 ? "开" : "关");
		// Builds a new adapter over the edited array, then puts the listener and the current
		// selection back on the spinner.
		ArrayAdapter arrayadapter = new ArrayAdapter(GameMidlet.activity, R.layout.spinner_item, this.channelNames);
		arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayadapter);
		spinner.setOnItemSelectedListener(this);
		spinner.setSelection(selectedChannel);
		
		GameMidlet.activity.runOnUiThread(new InvalidateTask());
		// Uses the same codes as toChannelCode for indexes 0–5 and 7, but the default here is 8
		// rather than 7.
		int channelCode = 8;
		switch(channel) {
		case 0: channelCode = 2; break;
		case 1: channelCode = 6; break;
		case 2: channelCode = 3; break;
		case 3: channelCode = 5; break;
		case 4: channelCode = 0; break;
		case 5: channelCode = 1; break;
		case 7: channelCode = 8; break;
		}
		if(off == 0)
			GameState.sendCommand("channel", "0", String.valueOf(channelCode), "0", null, false);
		else
			GameState.sendCommand("channel", "0", String.valueOf(channelCode), "1", null, false);
	}

	protected final static void selectChannelByPrefix(String prefix) {
		for(int i = 2; i < 10; i++) {
			// Matching starts at offset 3, just past the "@7[" header that onClick writes.
			// Example: "@7[" + labels[5] + "]..." selects index 3. The first matching label among
			// labels[2..9] wins, and if none match the selection stays unchanged.
			if(prefix.startsWith(labels[i], 3)) {
				selectedChannel = i-2;
				break;
			}
		}
	}

	public final static void logError(String description, Exception ex) {
		// Writes to standard output. A null exception prints only the description.
		System.out.println(description);
		if(ex != null)
			ex.printStackTrace();
	}

	private static String readInput(int id) {
		// The id must exist in the current dialogView. A null Editable becomes "", and any other
		// text is returned trimmed.
		Editable data = ((EditText)dialogView.findViewById(id)).getText();
		return data == null ? "" : data.toString().trim();
	}

	protected final static void setLabels(String label) {
		// Replaces the whole shared table, which affects dialogs built afterwards and later
		// lookups.
		labels = GameDisplay.splitStrings(label, '|');
	}

	private static boolean isValidText(String text) {
		// Null is refused and the empty string passes. The rejected '|' and '@' are also used by
		// this class as payload separators and in markup such as "@7[" and "@0".
		return text != null && (text.indexOf('\\') == -1 && text.indexOf(' ') == -1 && text.indexOf('|') == -1 && text.indexOf('@') == -1 && text.indexOf('&') == -1);
	}

	private static boolean isAlphanumeric(String text) {
		boolean result = true;
		// Scans from the end and stops at the first character that is not an ASCII letter or
		// digit. Non-ASCII letters fail.
		for(int i = text.length()-1; i >= 0; i--) {
			char c = text.charAt(i);
			if((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
				result = false;
				break;
			}
		}
		return result;
	}

	private static boolean hasBackslash(String text) {
		// Null counts as having no backslash.
		return text != null && text.indexOf('\\') != -1;
	}
}

/*
 * Lets the signed-in user change their password: the three fields are checked locally, and only
 * when every check passes are the new and old passwords set on the current user's data and sent
 * through HttpService as an AccountUpdateCommand. The reply comes back to a
 * DetachableResultReceiver held in State, which routes it to an AccountUpdateReceiver bound in
 * onCreate and unbound in onDestroy. That receiver shows a progress dialog, reports an error, or
 * stores the returned user and closes the screen.
 */
package com.ixvefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.service.HttpService;
import com.ixvefen.task.AccountUpdateCommand;
import com.ixvefen.util.DialogUtil;
import com.ixvefen.util.FontUtil;
import com.ixvefen.util.TransportErrorUtil;
import com.ixvefen.util.UiUtil;
import com.ixvefen.widget.NewPlanActionBar;
import com.google.android.apps.iosched.util.DetachableResultReceiver;

public class EditPasswordActivity extends FragmentActivity {

    /**
     * Holds the result receiver and the user data being edited; it must be attached before a
     * request is sent so that results reach this activity.
     */
    private State state;

    private EditText oldEditText;
    private EditText newEditText;
    private EditText confirmEditText;
    private Button confirmButton;

    private NewPlanActionBar actionBar;

    /**
     * Opens this screen with no extras; the user to edit comes from LoginManager when State is
     * built.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, EditPasswordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);

        // The State constructor reads the current user from LoginManager, so the data edited here
        // is whatever was logged in when this activity was created.
        if (state == null) {
            state = new State();
        }

        // Binds a new AccountUpdateReceiver for this instance before the listeners set below can
        // send any request.
        state.attach(this);

        initView();
        initListener();
        initTypeFace();

    }

    @Override
    protected void onDestroy() {
        // Unbinds the receiver so results that arrive after destruction are not delivered to this
        // finished activity.
        state.detach();
        super.onDestroy();
    }

    private void initView() {
        actionBar = (NewPlanActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.activity_edit_pass_ab_title));
        actionBar.setType(NewPlanActionBar.ActionBarTypes.LEFT_BUTTON_LAYOUT);

        oldEditText = (EditText) findViewById(R.id.activity_edit_password_current_edit);
        newEditText = (EditText) findViewById(R.id.activity_edit_password_new_edit);
        confirmEditText = (EditText) findViewById(R.id.activity_edit_password_confirm_edit);
        confirmButton = (Button) findViewById(R.id.change_password_confirm_button);
    }

    private void initListener() {
        actionBar.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A hardware Enter key sends ACTION_DOWN then ACTION_UP: only the down event
                // submits, but both are marked handled so neither passes on. The IME Done action
                // submits with no key event at all; any other editor action returns false.
                if (actionId == EditorInfo.IME_ACTION_DONE || event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN) {
                            tryToUpdatePassword();
                        }
                        handled = true;
                    }
                }
                return handled;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tryToUpdatePassword();
            }
        });
    }

    private void initTypeFace() {
        Typeface roboto = FontUtil.getRobotoRegular(this);
        oldEditText.setTypeface(roboto);
        newEditText.setTypeface(roboto);
        confirmEditText.setTypeface(roboto);
    }

    /**
     * Checks run in order and only the first failure shows a toast; for example, a current
     * password of three spaces trims to empty and stops here. The new password is not trimmed, and
     * the confirmation must match it exactly, including case and spaces.
     */
    private void tryToUpdatePassword() {

        String password = newEditText.getText().toString();
        String currentPassword = oldEditText.getText().toString();
        String confirmPassword = confirmEditText.getText().toString();

        if (isEmpty(currentPassword)) {
            UiUtil.showToast(this, R.string.profile_change_password_current_empty_toast);
        } else if (isEmpty(password)) {
            UiUtil.showToast(this, R.string.profile_change_password_new_empty_toast);
        } else if (!confirmPassword.equals(password)) {
            UiUtil.showToast(this, R.string.profile_change_password_confirm_isnt_correct_toast);
        } else {
            // Both passwords are written onto the state's user object only after all checks pass,
            // and that same object is then sent.
            state.currentUser.setNewPassword(password);
            state.currentUser.setOldPassword(currentPassword);
            updateAccount(state.currentUser);
        }
    }

    /**
     * Text made only of whitespace counts as empty, because it is trimmed before the comparison.
     */
    private boolean isEmpty(String target) {
        return target.trim().equals("");
    }

    private void updateAccount(CannonballUserData updateUserData) {
        updateUserData.setUuid(updateUserData.getUuid());
        updateUserData.setToken(updateUserData.getToken());

        // Results arrive later on the receiver held in State, not through this call, so the
        // activity must still be attached for the dialog and toast steps to run.
        HttpService.request(this, state.accountUpdateReceiver, new AccountUpdateCommand(this, updateUserData));
    }

    private class AccountUpdateReceiver implements DetachableResultReceiver.Receiver {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Codes 0, 1 and 2 are handled: 0 marks the request as started, 1 a failure with an
            // error code, 2 a success; any other code is ignored. The tag PROGRESS_DIALOG must be
            // the same in the show and dismiss calls.
            switch (resultCode) {
                case 0:
                    DialogUtil.showProgressFragmentDialog(EditPasswordActivity.this, R.string.loading_dialog_text,
                            "PROGRESS_DIALOG");
                    break;
                case 1:
                    TransportErrorUtil.processError(resultData.getInt("EXTRA_ERROR_CODE"),
                            EditPasswordActivity.this);
                    DialogUtil.dismissFragmentDialog(EditPasswordActivity.this, "PROGRESS_DIALOG");
                    break;
                case 2:
                    DialogUtil.dismissFragmentDialog(EditPasswordActivity.this, "PROGRESS_DIALOG");
                    UiUtil.showToast(EditPasswordActivity.this, R.string.profile_change_success_toast, true);
                    CannonballUserData openUser = (CannonballUserData) resultData
                            .getSerializable("EXTRA_RESULT");
                    // The user returned by the server replaces the stored login data before the
                    // screen closes.
                    LoginManager.storeLoginData(openUser);
                    finish();
                    break;
            }
        }
    }

    /**
     * The Handler is built on the thread that creates State, which for this activity is the main
     * thread, so results are posted back there.
     */
    private class State {

        public CannonballUserData currentUser;
        public DetachableResultReceiver accountUpdateReceiver;

        public State() {
            Handler handler = new Handler();
            accountUpdateReceiver = new DetachableResultReceiver(handler);
            currentUser = LoginManager.getInstance().getCurrentUserData();
        }

        public void attach(EditPasswordActivity activity) {
            accountUpdateReceiver.setReceiver(activity.new AccountUpdateReceiver());
        }

        public void detach() {
            accountUpdateReceiver.clearReceiver();
        }
    }

}

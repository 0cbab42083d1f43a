/*
 * Collects a name, email and phone, asks the user to accept the registration terms in a dialog,
 * then sends the data to the server and stores the returned user. The submit button runs submit(),
 * which checks the form with validate() and, if it passes, opens a dialog whose buttons come back
 * to onClick(DialogInterface, int). That calls submit(boolean), which either shows a refusal toast
 * or builds the user and starts RegisterApiCommand asynchronously with this activity as processor.
 * processApiResponse then completes the same user field with the server id, saves it and closes
 * the screen.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.api.ApiResponseAsyncProcessor;
import cz.ixvorix.krizovatky.android.api.ApiResult;
import cz.ixvorix.krizovatky.android.api.RegisterApiCommand;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;

import ma.util.android.tools.StringTool;
import ma.util.android.tools.ValueTool;

/**
 * View registration activity.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener, ApiResponseAsyncProcessor<Integer>,
    DialogInterface.OnClickListener {

    private EditText userNameCtrl;
    private EditText userEmailCtrl;
    private EditText userPhoneCtrl;
    private TextView userTermsLabel;
    private Button submitButton;

    /**
     * Created in submit(boolean) and completed in processApiResponse with the server-assigned id,
     * so it must be set before the request starts; it is null until the first accepted submission.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);
        Analytics.sendEvent(R.string.category_win_register, R.string.action_enter);

        userNameCtrl = (EditText)findViewById(R.id.user_name);
        userEmailCtrl = (EditText)findViewById(R.id.user_email);
        userPhoneCtrl = (EditText)findViewById(R.id.user_phone);

        userTermsLabel = (TextView)findViewById(R.id.user_terms_text);
        // Wraps the label's existing text in u tags so it reads as a link; clicking it opens the
        // terms of use.
        userTermsLabel.setText(Html.fromHtml("<u>" + userTermsLabel.getText() + "</u>"));
        userTermsLabel.setOnClickListener(this);

        TextView registrationInfo = (TextView)findViewById(R.id.registrationInfo);
        registrationInfo.setText(Html.fromHtml(StringTool.nonBreakAfterPrepositions(
            registrationInfo.getText().toString()))
        );

        submitButton = (Button)findViewById(R.id.registration_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both clickable views share this listener and are told apart by identity.
        if (view == submitButton) {
            submit();
        } else if (view == userTermsLabel) {
            startActivity(new Intent(this, TermsOfUseActivity.class));
        }
    }

    private void submit() {
        if (validate()) {
            // The dialog is built only for a valid form; setCancelable(false) forces one of the
            // two buttons, and both report to this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.user_registration_acceptation)
                .setCancelable(false)
                .setPositiveButton(R.string.user_registration_accept, this)
                .setNegativeButton(R.string.user_registration_noaccept, this);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * A refusal only shows a toast and sends nothing. Acceptance reads the fields at this moment,
     * so the name is the copy already trimmed by validate(), while email and phone go as typed.
     */
    private void submit(boolean acceptation) {
        if (!acceptation) {
            Common.showToast(this, getString(R.string.user_registration_noacceptinfo));
        } else {
            Analytics.sendEvent(R.string.category_win_register,
                R.string.action_form,
                R.string.label_form);
            Common.loadingStart(this);

            user = new User();
            user.setName(userNameCtrl.getText().toString());
            user.setEmail(userEmailCtrl.getText().toString());
            user.setPhone(userPhoneCtrl.getText().toString());

            new RegisterApiCommand(user)
                .executeAsync(this, this);
        }
    }

    private boolean validate() {
        boolean valid = true;

        // The trimmed name is written back into the field, so the value checked and later sent
        // matches what is shown, and a name of only spaces becomes empty.
        userNameCtrl.setText(userNameCtrl.getText().toString().trim());

        // The negated result of checkNotEmpty replaces the initial true, so a true result from it
        // marks the form invalid.
        valid = !checkNotEmpty(userNameCtrl, userEmailCtrl, userPhoneCtrl);

        if (!ValueTool.isEmail(userEmailCtrl)) {
            // An error already set on the email field is kept, and the format message is added
            // only when none is present.
            if (userEmailCtrl.getError() == null) {
                userEmailCtrl.setError(getString(R.string.err_email_wrong));
            }
            valid = false;
        }

        return valid;
    }

    @Override
    public void processApiResponse(ApiResult<Integer> apiResult) {
        // Stops the indicator started in submit(boolean) on both success and failure.
        Common.loadingStop(this);
        if (apiResult.isOk()) {
            // The Integer payload is the id given to the new user before it is saved locally.
            user.setUserId(apiResult.getData());
            Common.saveUser(this, user);
            finish();
        } else {
            Common.processError(this, apiResult.getErrMessage());
        }
    }

    @Override
    public void processApiResponseFinish(String operation, Object tag) {
        // not used
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the positive one counts as a refusal.
        submit(which == DialogInterface.BUTTON_POSITIVE);
    }
}

/*
 * Runs a seven-step account registration wizard inside a ViewPager: terms, login, password, email,
 * country, tracked-object name, and confirmation. All page views are inflated once into a detached
 * layout, and the inner adapter moves them between that layout and the pager as pages are created
 * and destroyed. Text watchers enable each Next button only when the entered value passes its
 * validation, and the login is checked against the server before the wizard moves on. The final
 * step registers, logs in and optionally adds this device as a tracked object in one background
 * task. It then either sends the user back to the page at fault, or stores the tracking choice,
 * logs in and opens MonitoringActivity.
 */
package com.wellaria.trackerpro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The public registerXxx methods take the clicked View, matching the shape of click callbacks, and
 * each one moves the pager to another page or finishes the activity.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Used only for debug traces of lifecycle calls, pager item changes and background task
     * results.
     */
    private static final Logger log = LoggerFactory.getLogger(RegisterActivity.class);

    /**
     * Created in onCreate; its PAGE_ constants double as pager positions and indexes into its page
     * id table.
     */
    private RegisterPagerAdapter mRegisterPagerAdapter;
    /**
     * Only used to obtain the IMEI that is passed to the logging configuration in onCreate.
     */
    private TelephonyManager mTelephonyManager;

    /**
     * Root of the inflated register layout, which holds every page view that is not currently
     * attached to the pager.
     */
    private View mPagesView;
    ViewPager mViewPager;

    /**
     * Its title is changed by the page-change listener each time a page is selected.
     */
    ActionBar mActionBar;

    /**
     * Its checked-change listener mirrors its state onto the enabled state of
     * mRegisterTermsRegister.
     */
    CheckBox mRegisterTermsAgreeCheckBox;
    Button mRegisterTermsRegister;

    /**
     * The login text is sent to the availability check and to registration, shown on the confirm
     * page, and copied into the object name field once it is accepted.
     */
    EditText mLoginEditText;
    TextView mLoginError;
    Button mLoginNext;

    /**
     * Both password fields are compared by the two watchers in onCreate, and either change
     * recomputes mPasswordNext and mPasswordError.
     */
    EditText mPasswordEditText;
    TextView mPasswordError;
    Button mPasswordNext;

    EditText mEmailEditText;
    TextView mEmailError;
    Button mEmailNext;
    EditText mConfirmPasswordEditText;

    /**
     * Its selected country name code is sent to the server on registration and saved across
     * recreation.
     */
    CountryCodePicker mCountryPicker;

    /**
     * The name under which this device is added as a tracked object when the confirm switch is on.
     */
    EditText mObjectNameEditText;

    /**
     * Confirmation page views, all refreshed by updateConfirmationControls from the current input
     * fields.
     */
    TextView mConfirmLoginText;
    TextView mConfirmEmailText;
    TextView mConfirmTrackDeviceHelp;
    TextView mConfirmObjectName;
    TextView mConfirmObjectNameHelp;
    Switch mConfirmTrackDeviceSwitch;
    TextView mConfirmError;
    Button mConfirmRegister;
    /**
     * Default shared preferences: the source of log_enabled, the destination of reports_enabled
     * and stored credentials, and an argument to the IMEI lookup.
     */
    SharedPreferences mPrefs;

    /**
     * Leaving from the terms page closes the activity without contacting the server.
     */
    public void registerTermsCancel(View view) {
        finish();
    }
    /**
     * Reachable only while the agree checkbox is checked, because its listener drives this
     * button's enabled state.
     */
    public void registerTermsRegister(View view) {
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_LOGIN);
    }

    /**
     * Checks the login against the server off the main thread, because
     * GpsHome.checkIfLoginIsAvailable is a blocking call that reports its outcome by throwing.
     */
    @SuppressLint("StaticFieldLeak")
    public void registerLoginNext(View view) {
        new AsyncTask<Void, Void, Integer>(){

            // These codes are private to this task; the confirm task numbers its own codes
            // differently, so values must not be compared across the two tasks.
            static final int LOGIN_VALID = 0;
            static final int LOGIN_ALREADY_EXISTS = 1;
            static final int INVALID_LOGIN = 2;
            static final int NETWORK_FAILURE = 3;

            @Override
            protected void onPreExecute() {
                // Keeps Next disabled while a check is running, so it cannot be tapped again
                // before the result arrives.
                mLoginNext.setEnabled(false);
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                // Returning normally means the login is free; each failure type becomes a code,
                // and internal and network failures both surface as the same network message.
                try {
                    GpsHome.checkIfLoginIsAvailable(
                            mLoginEditText.getText().toString()
                    );
                    return LOGIN_VALID;
                } catch (GpsHome.InternalFailure internalFailure) {
                    return NETWORK_FAILURE;
                } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                    return NETWORK_FAILURE;
                } catch (GpsHome.LoginAlreadyExists loginAlreadyExists) {
                    return LOGIN_ALREADY_EXISTS;
                } catch (GpsHome.InvalidLogin invalidLogin) {
                    return INVALID_LOGIN;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Runs on the main thread, so it can update views directly.
                log.debug("registerLoginNext(): async task onPostExecute: " + result);
                // Re-enabled for every outcome, so the user can retry after an error message.
                mLoginNext.setEnabled(true);
                switch (result) {
                    case LOGIN_VALID:
                        // Pre-fills the object name with the accepted login, e.g. login "alice"
                        // gives the default object name "alice".
                        mObjectNameEditText.setText(mLoginEditText.getText().toString());
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_PASSWORD);
                        break;
                    case LOGIN_ALREADY_EXISTS:
                        mLoginError.setText(getString(R.string.registration_login_already_exists));
                        mLoginError.setVisibility(View.VISIBLE);
                        break;
                    case INVALID_LOGIN:
                        mLoginError.setText(getString(R.string.registration_login_invalid));
                        mLoginError.setVisibility(View.VISIBLE);
                        break;
                    case NETWORK_FAILURE:
                        mLoginError.setText(getString(R.string.registration_network_failure));
                        mLoginError.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }.execute();
    }

    /**
     * The password watchers enable this button only for a valid, matching pair, so no further
     * check is done here.
     */
    public void registerPasswordNext(View view) {
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_EMAIL);
    }
    /**
     * The email watcher enables this button only for a valid address.
     */
    public void registerEmailNext(View view) {
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_COUNTRY);
    }
    /**
     * Moves on without validation; the picker's current country is read at registration time.
     */
    public void registerCountryNext(View view) {
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_PROFILE);
    }
    /**
     * Choosing Next turns tracking on; setChecked fires the switch listener only on a real change,
     * so the explicit refresh covers the case where it was already on.
     */
    public void registerProfileNext(View view) {
        mConfirmTrackDeviceSwitch.setChecked(true);
        updateConfirmationControls();
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_CONFIRM);
    }
    /**
     * Skipping turns tracking off, which hides the object name line on the confirm page.
     */
    public void registerProfileSkip(View view) {
        mConfirmTrackDeviceSwitch.setChecked(false);
        updateConfirmationControls();
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_CONFIRM);
    }

    public void registerConfirmCancel(View view) {
        finish();
    }

    /**
     * Registers the account, logs in and optionally adds this device as a tracked object, all in
     * one background task whose result code picks the UI reaction.
     */
    @SuppressLint("StaticFieldLeak")
    public void registerConfirmRegister(View view) {
        new AsyncTask<Void, Void, Integer>(){
            // Codes 1 to 5 mean the account stage failed; codes 6 to 11 mean the account exists
            // but adding the device as an object failed.
            static final int REGISTER_SUCCESS = 0;
            static final int LOGIN_ALREADY_EXISTS = 1;
            static final int NETWORK_FAILURE = 2;
            static final int INVALID_LOGIN = 3;
            static final int INVALID_PASSWORD = 4;
            static final int INVALID_EMAIL = 5;
            static final int IMEI_ALREADY_EXISTS = 6;
            static final int OBJECT_NOT_ACTIVATED = 7;
            static final int PERMISSION_ERROR = 8;
            static final int IMEI_ALREADY_ACTIVATED = 9;
            static final int OBJ_LIMIT_REACHED = 10;
            static final int NOT_ENOUGH_MONEY = 11;

            // Holds the exception message of an add-object failure, later shown as HTML in a
            // dialog; it stays empty when no message was captured.
            String mAddObjectMessage = "";

            @Override
            protected void onPreExecute() {
                mConfirmRegister.setEnabled(false);
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                // Order matters: register with country, login, password and email, then store
                // those credentials and log in, because the object can only be added to a
                // logged-in account. Any failure in this block returns before an object is
                // attempted.
                try {
                    GpsHome.register(
                            mCountryPicker.getSelectedCountryNameCode(),
                            mLoginEditText.getText().toString(),
                            mPasswordEditText.getText().toString(),
                            mEmailEditText.getText().toString()
                    );
                    GpsHome.updateCredentials(
                            mLoginEditText.getText().toString(),
                            mPasswordEditText.getText().toString()
                    );
                    GpsHome.login();
                } catch (GpsHome.InternalFailure internalFailure) {
                    return NETWORK_FAILURE;
                } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                    return NETWORK_FAILURE;
                } catch (GpsHome.InvalidPassword invalidPassword) {
                    return INVALID_PASSWORD;
                } catch (GpsHome.InvalidLogin invalidLogin) {
                    return INVALID_LOGIN;
                } catch (GpsHome.InvalidEmail invalidEmail) {
                    return INVALID_EMAIL;
                } catch (GpsHome.LoginAlreadyExists loginAlreadyExists) {
                    return LOGIN_ALREADY_EXISTS;
                } catch (GpsHome.LoginUsernameNotFound loginUsernameNotFound) {
                    // Failures of the follow-up login are shown to the user as a network failure,
                    // not as a credential error.
                    return NETWORK_FAILURE;
                } catch (GpsHome.LoginPasswordFailure loginPasswordFailure) {
                    return NETWORK_FAILURE;
                }
                // Only runs when the confirm switch is on; the device IMEI, the object name and a
                // default tracker model id are sent, and the remaining optional fields are null.
                if (mConfirmTrackDeviceSwitch.isChecked()) {
                    try {
                        GpsHome.addObject(
                                TrackerUtils.getImei(RegisterActivity.this, mPrefs),
                                mObjectNameEditText.getText().toString(),
                                new GpsHome.TrackerModel().id, null, null, null, null, null
                        );
                        // Refreshes the user's object list and grid only after a successful add; a
                        // failure skips both.
                        GpsHome.updateUserObjects();
                        GpsHome.updateGrid();
                    } catch (GpsHome.InternalFailure internalFailure) {
                        // the account exists; carry on without the object
                    } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                        // the account exists; carry on without the object
                    } catch (GpsHome.ImeiAlreadyExists imeiAlreadyExists) {
                        // Each add-object failure keeps the server's message for the dialog and
                        // returns its own code, which onPostExecute treats as a created account.
                        mAddObjectMessage = imeiAlreadyExists.getMessage();
                        return IMEI_ALREADY_EXISTS;
                    } catch (GpsHome.ObjectNotActivated objectNotActivated) {
                        mAddObjectMessage = objectNotActivated.getMessage();
                        return OBJECT_NOT_ACTIVATED;
                    } catch (GpsHome.PermissionError permissionError) {
                        mAddObjectMessage = permissionError.getMessage();
                        return PERMISSION_ERROR;
                    } catch (GpsHome.ImeiAlreadyActivated imeiAlreadyActivated) {
                        mAddObjectMessage = imeiAlreadyActivated.getMessage();
                        return IMEI_ALREADY_ACTIVATED;
                    } catch (GpsHome.ObjLimitReached objLimitReached) {
                        mAddObjectMessage = objLimitReached.getMessage();
                        return OBJ_LIMIT_REACHED;
                    } catch (GpsHome.NotLoggedIn notLoggedIn) {
                        // the account exists; carry on without the object
                    } catch (GpsHome.MalformedXml malformedXml) {
                        // the account exists; carry on without the object
                    } catch (GpsHome.ImeiAlreadyExistsInTheSameAccount imeiAlreadyExistsInTheSameAccount) {
                        // A duplicate inside the same account reuses the IMEI_ALREADY_ACTIVATED
                        // code, so both share one branch below.
                        mAddObjectMessage = imeiAlreadyExistsInTheSameAccount.getMessage();
                        return IMEI_ALREADY_ACTIVATED;
                    } catch (GpsHome.NotEnoughMoney notEnoughMoney) {
                        mAddObjectMessage = notEnoughMoney.getMessage();
                        return NOT_ENOUGH_MONEY;
                    }
                }
                // Reached when tracking was off, the object was added, or one of the failures
                // commented as carry-on occurred.
                return REGISTER_SUCCESS;
            }

            // commit() writes synchronously, so reports_enabled is persisted before login and the
            // switch to the next activity begin.
            @SuppressLint("ApplySharedPref")
            @Override
            protected void onPostExecute(Integer result) {
                // Re-enabled first, so every branch below leaves the register button usable.
                mConfirmRegister.setEnabled(true);
                switch (result) {
                    // Every case in this group means the account was created, so the tracking
                    // choice is stored before deciding whether to show a dialog.
                    case REGISTER_SUCCESS:
                    case IMEI_ALREADY_EXISTS:
                    case OBJECT_NOT_ACTIVATED:
                    case PERMISSION_ERROR:
                    case IMEI_ALREADY_ACTIVATED:
                    case OBJ_LIMIT_REACHED:
                    case NOT_ENOUGH_MONEY:
                        SharedPreferences.Editor edit = mPrefs.edit();
                        edit.putBoolean("reports_enabled", mConfirmTrackDeviceSwitch.isChecked());
                        edit.commit();

                        // Only a full success skips the dialog and goes straight to login.
                        if (result == REGISTER_SUCCESS) {
                            asyncLoginAndFinish();
                            break;
                        }

                        // Supplies a local message when the exception carried none: both IMEI
                        // cases format their string with this device's IMEI, and every other code
                        // shows the network failure text.
                        if (mAddObjectMessage.isEmpty()) {
                            if (result == IMEI_ALREADY_EXISTS) {
                                mAddObjectMessage = String.format(getString(
                                        R.string.registration_alert_imei_already_exists
                                ), TrackerUtils.getImei(RegisterActivity.this, mPrefs));
                            } else if (result == OBJECT_NOT_ACTIVATED) {
                                mAddObjectMessage = String.format(getString(
                                        R.string.registration_alert_object_not_activated
                                ), TrackerUtils.getImei(RegisterActivity.this, mPrefs));
                            } else {
                                mAddObjectMessage = getString(R.string.registration_network_failure);
                            }
                        }
                        // When the activity is already finishing, no dialog is shown and
                        // asyncLoginAndFinish is not called from this path.
                        if (!isFinishing()) {
                            TextView messageView =
                                            new AlertDialog.Builder(RegisterActivity.this)
                                                    .setMessage(TrackerUtils.fromHtml(mAddObjectMessage))
                                                    .setTitle(R.string.readme_dialog_title)
                                                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                                                            asyncLoginAndFinish()
                                                    )
                                                    .show().findViewById(android.R.id.message);
                            // The dialog text comes from HTML; LinkMovementMethod makes any links
                            // in it tappable.
                            messageView.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                        break;
                    // Login-stage errors send the user back to the page that holds the faulty
                    // field; onPageSelected clears inputs only on the terms page, so the entered
                    // values survive the jump.
                    case LOGIN_ALREADY_EXISTS:
                        mLoginError.setText(getString(R.string.registration_login_already_exists));
                        mLoginError.setVisibility(View.VISIBLE);
                        mLoginNext.setEnabled(true);
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_LOGIN);
                        break;
                    case INVALID_LOGIN:
                        mLoginError.setText(getString(R.string.registration_login_invalid));
                        mLoginError.setVisibility(View.VISIBLE);
                        mLoginNext.setEnabled(true);
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_LOGIN);
                        break;
                    // Shows the server's password rejection on the password page and re-enables
                    // its Next button so the user can correct it and step forward again.
                    case INVALID_PASSWORD:
                        mPasswordError.setText(getString(R.string.registration_password_invalid));
                        mPasswordError.setVisibility(View.VISIBLE);
                        mPasswordNext.setEnabled(true);
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_PASSWORD);
                        break;
                    // Same pattern for a rejected email address on the email page.
                    case INVALID_EMAIL:
                        mEmailError.setText(getString(R.string.registration_email_invalid));
                        mEmailError.setVisibility(View.VISIBLE);
                        mEmailNext.setEnabled(true);
                        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_EMAIL);
                        break;
                    // A network failure keeps the user on the confirm page, so Register can simply
                    // be tapped again.
                    case NETWORK_FAILURE:
                        mConfirmError.setText(getString(R.string.registration_network_failure));
                        mConfirmError.setVisibility(View.VISIBLE);
                        mConfirmRegister.setEnabled(true);
                        break;
                }
            }
        }.execute();
    }

    /**
     * GpsHome.asyncLogin takes a callback. In it, the current account is saved and marked as last
     * used in preferences, and MonitoringActivity is started in a new task that clears the
     * existing one, so Back cannot return to registration. This activity then finishes.
     */
    void asyncLoginAndFinish() {
        GpsHome.asyncLogin(this, () -> {
            StoredCredentials.add(GpsHome.getCurrentUsername(), GpsHome.getCurrentPassword(), mPrefs);
            StoredCredentials.updateLastUsedAccount(GpsHome.getCurrentUsername(), mPrefs);

            Intent intent = new Intent(this, MonitoringActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Back steps to the previous page, e.g. from the email page at position 3 to the password page
     * at position 2; only on the terms page does it fall through to the default behavior.
     */
    @Override
    public void onBackPressed() {
        int currentPagePos = mViewPager.getCurrentItem();
        if (currentPagePos > RegisterPagerAdapter.PAGE_TERMS)
            mViewPager.setCurrentItem(currentPagePos - 1);
        else
            super.onBackPressed();
    }

    /**
     * Saves every wizard input, both passwords included, under keys named after the fields;
     * onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mRegisterTermsAgreeCheckBox", mRegisterTermsAgreeCheckBox.isChecked());
        outState.putString("mLoginEditText", mLoginEditText.getText().toString());
        outState.putString("mPasswordEditText", mPasswordEditText.getText().toString());
        outState.putString("mConfirmPasswordEditText", mConfirmPasswordEditText.getText().toString());
        outState.putString("mEmailEditText", mEmailEditText.getText().toString());
        outState.putString("mCountryPicker", mCountryPicker.getSelectedCountryNameCode());
        outState.putString("mObjectNameEditText", mObjectNameEditText.getText().toString());
        outState.putBoolean("mConfirmTrackDeviceSwitch", mConfirmTrackDeviceSwitch.isChecked());
        super.onSaveInstanceState(outState);
    }

    @SuppressLint({"StaticFieldLeak", "ClickableViewAccessibility", "InflateParams"})
    @Override
    protected void onCreate(Bundle savedInstanceState){
        log.debug("onCreate(): savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Preferences must be loaded first, because the logging setup and the IMEI lookup below
        // both read them.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Logging is configured with the device IMEI and is off unless the log_enabled preference
        // is true.
        TrackerUtils.configureLogback(this,
                TrackerUtils.getImei(mPrefs, mTelephonyManager),
                mPrefs.getBoolean("log_enabled", false)
        );

        GpsHome.setAppVersion(TrackerUtils.getVersionName(this));

        // requestFeature must be called before any content is set, so it precedes setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        mActionBar = getSupportActionBar();

        setContentView(R.layout.register_pager);

        // All pages are inflated once here; the adapter moves them in and out of the pager.
        mPagesView = LayoutInflater
                .from(this)
                .inflate(R.layout.register, null);

        // With seven pages and an offscreen limit of 10, every page stays instantiated once
        // created, so views are not moved back to mPagesView during normal paging.
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setOffscreenPageLimit(10);
        mRegisterPagerAdapter = new RegisterPagerAdapter();
        mViewPager.setAdapter(mRegisterPagerAdapter);
        // The listener sets titles, keyboards and the input reset of the terms page as pages are
        // selected.
        mViewPager.addOnPageChangeListener(mRegisterPagerAdapter.getPageChangeListener());
        mViewPager.setCurrentItem(RegisterPagerAdapter.PAGE_TERMS);

        TextView registrationTerms = mPagesView.findViewById(R.id.registrationTerms);
        // Terms text is rendered from HTML, and the movement method makes its links clickable.
        registrationTerms.setMovementMethod(LinkMovementMethod.getInstance());
        registrationTerms.setText(TrackerUtils.fromHtml(getString(R.string.registration_terms)));
        mRegisterTermsRegister = mPagesView.findViewById(R.id.registerTermsRegister);
        mRegisterTermsAgreeCheckBox = mPagesView.findViewById(R.id.registerTermsAgreeCheckBox);
        mRegisterTermsAgreeCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> mRegisterTermsRegister.setEnabled(isChecked));

        mLoginNext = mPagesView.findViewById(R.id.registerLoginNext);
        mLoginError = mPagesView.findViewById(R.id.registerLoginError);
        mLoginEditText = mPagesView.findViewById(R.id.registerLoginEditText);
        // Enables login Next only while StoredCredentials.isValidUsername accepts the current
        // text.
        mLoginEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                mLoginNext.setEnabled(StoredCredentials.isValidUsername(editable.toString()));
            }
        });

        mPasswordNext = mPagesView.findViewById(R.id.registerPasswordNext);
        mPasswordError = mPagesView.findViewById(R.id.registrationPasswordError);
        mPasswordEditText = mPagesView.findViewById(R.id.registerPasswordEditText);
        mConfirmPasswordEditText = mPagesView.findViewById(R.id.registerConfirmPasswordEditText);
        // A password counts as valid when isValidPassword accepts it and it has at least six
        // characters. The error line then reports a mismatch if valid, else invalidity, and hides
        // only when valid and matching. For example, "abc" shows the invalid text, and "abcdef"
        // with an empty confirmation shows the mismatch text.
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean passwordOK =
                        StoredCredentials.isValidPassword(editable.toString()) &&
                                editable.length() > 5;
                boolean passwordsMatch =
                        editable
                                .toString()
                                .equals(mConfirmPasswordEditText
                                        .getText()
                                        .toString());
                mPasswordError.setText(passwordOK ? getString(R.string.registration_passwords_dont_match) : getString(R.string.registration_password_invalid));
                mPasswordError.setVisibility(passwordOK && passwordsMatch ? View.GONE : View.VISIBLE);
                mPasswordNext.setEnabled(passwordOK && passwordsMatch);
            }
        });
        // Applies the same rules from the confirmation side, reading the password from its field,
        // so editing either field keeps the button and error in step.
        mConfirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean passwordOK =
                        StoredCredentials.isValidPassword(
                                mPasswordEditText
                                        .getText()
                                        .toString()) &&
                                mPasswordEditText.getText().length() > 5;
                boolean passwordsMatch =
                        editable
                                .toString()
                                .equals(mPasswordEditText
                                        .getText()
                                        .toString());
                mPasswordError.setText(passwordOK ? getString(R.string.registration_passwords_dont_match) : getString(R.string.registration_password_invalid));
                mPasswordError.setVisibility(passwordOK && passwordsMatch ? View.GONE : View.VISIBLE);
                mPasswordNext.setEnabled(passwordOK && passwordsMatch);
            }
        });

        mEmailNext = mPagesView.findViewById(R.id.registerEmailNext);
        mEmailError = mPagesView.findViewById(R.id.registrationEmailError);
        mEmailEditText = mPagesView.findViewById(R.id.registerEmailEditText);
        // Enables email Next only while StoredCredentials.isValidEmail accepts the current text.
        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean emailValid = StoredCredentials.isValidEmail(editable.toString());
                mEmailNext.setEnabled(emailValid);
            }
        });
        InputFilter filter = (sourceAsSpanned, start, end, destAsSpanned, destStart, destEnd) -> {
            String source = sourceAsSpanned.toString();
            StringBuilder filtered = new StringBuilder();
            for (int i = start; i < end; i++) {
                char character = source.charAt(i);
                if (!Character.isWhitespace(character))
                    filtered.append(character);
            }
            return filtered.toString();
        };
        mEmailEditText.setFilters(new InputFilter[] { filter });

        mCountryPicker = mPagesView.findViewById(R.id.registerCountryPicker);

        // A local reference suffices because only the object name watcher below needs this button.
        Button registerProfileNext = mPagesView.findViewById(R.id.registerProfileNext);
        mObjectNameEditText = mPagesView.findViewById(R.id.registerObjectNameEditText);
        mObjectNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Profile Next stays disabled while the object name is empty.
                registerProfileNext.setEnabled(!editable.toString().isEmpty());
            }
        });

        mConfirmLoginText = mPagesView.findViewById(R.id.registerConfirmLoginText);
        mConfirmEmailText = mPagesView.findViewById(R.id.registerConfirmEmailText);
        mConfirmTrackDeviceHelp = mPagesView.findViewById(R.id.registerConfirmTrackDeviceHelp);
        mConfirmObjectName = mPagesView.findViewById(R.id.registerConfirmObjectName);
        mConfirmObjectNameHelp = mPagesView.findViewById(R.id.registerConfirmObjectNameHelp);
        mConfirmTrackDeviceSwitch = mPagesView.findViewById(R.id.registerConfirmTrackDeviceSwitch);
        // Toggling the switch on the confirm page refreshes the confirmation texts with the new
        // state.
        mConfirmTrackDeviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateConfirmationControls(isChecked)
        );
        mConfirmError = mPagesView.findViewById(R.id.registerConfirmError);
        mConfirmRegister = mPagesView.findViewById(R.id.registerConfirmRegister);

        // Restoring via setText fires the watchers, so the Next buttons and error lines are
        // recomputed. The password is set before its confirmation, so a brief mismatch state is
        // replaced once the confirmation is restored.
        if (savedInstanceState != null) {
            mRegisterTermsAgreeCheckBox.setChecked(savedInstanceState.getBoolean("mRegisterTermsAgreeCheckBox", mRegisterTermsAgreeCheckBox.isChecked()));
            mLoginEditText.setText(savedInstanceState.getString("mLoginEditText", mLoginEditText.getText().toString()));
            mPasswordEditText.setText(savedInstanceState.getString("mPasswordEditText", mPasswordEditText.getText().toString()));
            mConfirmPasswordEditText.setText(savedInstanceState.getString("mConfirmPasswordEditText", mConfirmPasswordEditText.getText().toString()));
            mEmailEditText.setText(savedInstanceState.getString("mEmailEditText", mEmailEditText.getText().toString()));
            mCountryPicker.setCountryForNameCode(savedInstanceState.getString("mCountryPicker", mCountryPicker.getSelectedCountryNameCode()));
            mObjectNameEditText.setText(savedInstanceState.getString("mObjectNameEditText", mObjectNameEditText.getText().toString()));
            mConfirmTrackDeviceSwitch.setChecked(savedInstanceState.getBoolean("mConfirmTrackDeviceSwitch", mConfirmTrackDeviceSwitch.isChecked()));
            // Refreshes the confirmation texts from the restored values.
            updateConfirmationControls();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The close item finishes the activity; the item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.debug("onOptionsItemSelected(): " + item + " " + item.getItemId());
        int id = item.getItemId();
        if (id == R.id.action_close) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the confirmation page using the switch's current state.
     */
    void updateConfirmationControls() {
        updateConfirmationControls(mConfirmTrackDeviceSwitch.isChecked());
    }
    /**
     * Fills the login, email and object name lines from format strings and the current inputs; the
     * object name line and its help appear only while tracking is on.
     */
    void updateConfirmationControls(boolean doTrack) {
        mConfirmLoginText.setText(String.format(getString(R.string.registration_confirm_login_format), mLoginEditText.getText()));
        mConfirmEmailText.setText(String.format(getString(R.string.registration_confirm_email_format), mEmailEditText.getText()));
        mConfirmTrackDeviceHelp.setText(getString(mConfirmTrackDeviceSwitch.isChecked() ? R.string.registration_confirm_track_device_help : R.string.registration_confirm_dont_track_device_help));
        mConfirmObjectName.setVisibility(doTrack ? View.VISIBLE : View.GONE);
        mConfirmObjectName.setText(String.format(getString(R.string.registration_confirm_object_name_format), mObjectNameEditText.getText()));
        mConfirmObjectNameHelp.setVisibility(mConfirmTrackDeviceSwitch.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Serves a fixed set of pages by reparenting views that already exist in mPagesView instead of
     * inflating one per position; positions follow the PAGE_ constants.
     */
    private class RegisterPagerAdapter extends PagerAdapter {
        static final int PAGE_TERMS = 0;
        static final int PAGE_LOGIN = 1;
        static final int PAGE_PASSWORD = 2;
        static final int PAGE_EMAIL = 3;
        static final int PAGE_COUNTRY = 4;
        static final int PAGE_PROFILE = 5;
        static final int PAGE_CONFIRM = 6;

        /**
         * Container ids indexed by the PAGE_ constants, so their order must match those constants;
         * getCount is the array length.
         */
        private int pageIds[]  = {R.id.registerTermsPage,
                R.id.registerLoginPage,
                R.id.registerPasswordPage,
                R.id.registerEmailPage,
                R.id.registerCountryPage,
                R.id.registerProfilePage,
                R.id.registerConfirmPage
        };

        InputMethodManager mImm;

        RegisterPagerAdapter() {
            mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        /**
         * No page titles are shown, so every position returns an empty title.
         */
        public CharSequence getPageTitle(int position) { return ""; }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * A view can have only one parent, so the page is removed from mPagesView before being
         * added to the pager container.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log.debug("RegisterPagerAdapter.instantiateItem(" + position + ")");
            View view = mPagesView.findViewById(pageIds[position]);

            ((ViewGroup) mPagesView).removeView(view);

            container.addView(view);
            return view;
        }

        /**
         * Returns the page to mPagesView, so a later instantiateItem can find it again by id.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            log.debug("RegisterPagerAdapter.destroyItem(" + position + ")");
            View view = (View) object;
            container.removeView(view);

            ((ViewGroup) mPagesView).addView(view);
        }

        @Override
        public int getCount() {
            return pageIds.length;
        }

        /**
         * Focuses the field before asking for the keyboard, since the keyboard is shown for the
         * focused view.
         */
        void showSoftKeyboard(View view) {
            view.requestFocus();
            mImm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        void hideSoftKeyboard(View view) {
            mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        /**
         * Clears every input and error line and turns tracking back on; clearing the fields fires
         * their watchers, which recompute the Next buttons.
         */
        void resetInputFields() {
            mRegisterTermsAgreeCheckBox.setChecked(false);
            mLoginEditText.setText("");
            mLoginError.setVisibility(View.GONE);
            mPasswordError.setVisibility(View.GONE);
            mPasswordEditText.setText("");
            mConfirmPasswordEditText.setText("");
            mEmailError.setVisibility(View.GONE);
            mEmailEditText.setText("");
            mObjectNameEditText.setText("");
            mConfirmTrackDeviceSwitch.setChecked(true);
            mConfirmError.setVisibility(View.GONE);
        }
        /**
         * Sets the action bar title for the selected page, shows the keyboard on text-entry pages
         * and hides it on the country and confirm pages.
         */
        ViewPager.OnPageChangeListener getPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case PAGE_TERMS:
                            mActionBar.setTitle(getResources().getString(R.string.registration_terms_header));
                            // Returning to the terms page wipes all entries, so the wizard
                            // restarts from scratch.
                            resetInputFields();
                            break;
                        case PAGE_LOGIN:
                            mActionBar.setTitle(getResources().getString(R.string.registration_login_header));
                            showSoftKeyboard(mLoginEditText);
                            break;
                        case PAGE_PASSWORD:
                            mActionBar.setTitle(getResources().getString(R.string.registration_password_header));
                            showSoftKeyboard(mPasswordEditText);
                            break;
                        case PAGE_EMAIL:
                            mActionBar.setTitle(getResources().getString(R.string.registration_email_header));
                            showSoftKeyboard(mEmailEditText);
                            break;
                        case PAGE_COUNTRY:
                            mActionBar.setTitle(getResources().getString(R.string.registration_country_header));
                            hideSoftKeyboard(mEmailEditText);
                            break;
                        case PAGE_PROFILE:
                            mActionBar.setTitle(getResources().getString(R.string.registration_profile_header));
                            showSoftKeyboard(mObjectNameEditText);
                            break;
                        case PAGE_CONFIRM:
                            mActionBar.setTitle(getResources().getString(R.string.registration_confirm_header));
                            hideSoftKeyboard(mObjectNameEditText);
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            };
        }
    }
}

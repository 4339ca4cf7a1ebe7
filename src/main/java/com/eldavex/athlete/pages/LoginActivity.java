/*
 * Signs an athlete in: it collects an email and password, exchanges them for a token through
 * AuthAPI and stores the token fields in KOIPreference. It then loads the user and their teams,
 * picks an athlete role, opens FilmListActivity and finishes. The chain runs as nested Retrofit
 * callbacks (token, then user, then teams). Failures go through handleLoginFailure or taskFailed,
 * which call showProgress(false) to turn the spinner back into the editable form. A remember-me
 * checkbox keeps the email under login_email, and tapping the version label five times within
 * three seconds opens EnvironmentActivity.
 */
package com.eldavex.athlete.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.eldavex.Config;
import com.eldavex.athlete.R;
import com.eldavex.network.apis.AuthAPI;
import com.eldavex.network.apis.LeaguesAPI;
import com.eldavex.network.apis.TeamsAPI;
import com.eldavex.network.apis.UserAPI;
import com.eldavex.network.models.League;
import com.eldavex.network.models.Role;
import com.eldavex.network.models.Team;
import com.eldavex.network.models.Token;
import com.eldavex.network.models.Type;
import com.eldavex.network.models.User;
import com.eldavex.utils.KOIAnalytics;
import com.eldavex.utils.KOILogUtils;
import com.eldavex.utils.KOINetworkThrowable;
import com.eldavex.utils.KOIPreference;
import com.eldavex.utils.KOIResourceUtils;
import com.eldavex.utils.KOIToastUtils;
import com.eldavex.utils.KOIUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AbsBaseActivity
{
	@Bind(R.id.logo) View mLogoView;
	@Bind(R.id.username) AutoCompleteTextView mUsernameView;
	@Bind(R.id.password) EditText mPasswordView;
	@Bind(R.id.login_progress) View mProgressView;
	@Bind(R.id.login_button) Button mLoginButton;
	@Bind(R.id.remember_me) CheckBox mRememberCheckbox;
	@Bind(R.id.extra_label) TextView mLabelView;
	@Bind(R.id.password_reset_button) Button mPasswordResetButton;
	@Bind(R.id.version) TextView mVersionView;

	/**
	 * Restored to 10 when mHandler handles message 0.
	 */
	private int mServerLockCount = 10;
	private Handler mHandler;
	/**
	 * One-shot timer started by the first version tap; its task cancels it after three seconds and
	 * resets the tap counter.
	 */
	private Timer mTimer;
	/**
	 * isVersionClicked is true while a three-second tap window is open; versionClickCount counts
	 * down from 5 and opens the environment screen when it reaches 0.
	 */
	private boolean isVersionClicked;
	private int versionClickCount;

	/**
	 * Starts the login screen with a plain intent and no extras.
	 */
	public static void callMe(Context context)
	{
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_login);
		ButterKnife.bind(this);

		Drawable d = KOIResourceUtils.getDrawable(R.drawable.login_bg);
		// The window background is only replaced when the drawable resolves; on null the theme
		// background stays.
		if (d != null)
			getWindow().setBackgroundDrawable(d);

		// Debug builds prefill fixed credentials. Release builds restore the remembered email and
		// tick the checkbox exactly when that preference key exists.
		if (Config.DEBUGGABLE)
		{
			mUsernameView.setText("athlete@demo.example");
			mPasswordView.setText("PASSWORD_PLACEHOLDER");
		}
		else
		{
			mUsernameView.setText(KOIPreference.getString("login_email"));
			mRememberCheckbox.setChecked(KOIPreference.contains("login_email"));
		}

		mUsernameView.setTypeface(Typeface.DEFAULT);

		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// The keyboard's login action or IME_NULL (the Enter key) submits the form, and
				// returning true consumes the event. Other actions fall through to default
				// handling.
				if (actionId == R.id.login || actionId == EditorInfo.IME_NULL) {
					generateAuthCode();
					return true;
				}
				return false;
			}
		});

		mPasswordView.setTypeface(Typeface.DEFAULT);
		mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
		mPasswordResetButton.setTypeface(mBoldTypeFace);

		// Shared by both fields. After any edit, the login button is enabled only when both fields
		// hold at least one character; for example, a filled email with an empty password leaves
		// it disabled.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mLoginButton.setEnabled(
						mUsernameView.getText().length() > 0 &&
						mPasswordView.getText().length() > 0
				);
			}
		};

		mUsernameView.addTextChangedListener(watcher);
		mPasswordView.addTextChangedListener(watcher);

		// Keeps the soft keyboard from opening on its own when the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Handles only message 0, which restores mServerLockCount to 10 and puts the label back to
		// the normal-weight R.string.note text. Other messages are ignored.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					mServerLockCount = 10;
					mLabelView.setTypeface(null, Typeface.NORMAL);
					mLabelView.setText(R.string.note);
				}
			}
		};

		// Fills pref_version_description with the fixed values 2.2.3 and 40.
		mVersionView.setText(getString(R.string.pref_version_description, "2.2.3", String.valueOf(40)));
		// Arms the tap counter at 5 before the listener below can run.
		resetVersionClickCounter();
		// Tapping the version label enough times within three seconds opens the environment screen.
		mVersionView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The first tap sets the flag, drops the count from 5 to 4 and starts the
				// three-second timer. Taps two to five drop it to 0, and the fifth opens
				// EnvironmentActivity. If the timer fires first, the count is back at 5 and a new
				// window starts.
				if (isVersionClicked)
				{
					versionClickCount--;

					if (versionClickCount == 0)
					{
						EnvironmentActivity.callMe(LoginActivity.this);
					}
				}
				else
				{
					isVersionClicked = true;
					versionClickCount--;

					mTimer = new Timer();
					KOILogUtils.LOGD("KOI", "Timer Started!");
					TimerTask task = new TimerTask()
					{
						@Override
						public void run()
						{
							KOILogUtils.LOGD("KOI", "Timer Up!");
							// Ends the timer's thread; the counter is reset on the UI thread, which
							// reads it on each tap.
							mTimer.cancel();
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									resetVersionClickCounter();
								}
							});
						}
					};
					mTimer.schedule(task, 3000);
				}
			}
		});
	}

	@Override
	public void logScreen() { }

	/**
	 * Runs from the login button and from the password field's editor action. It clears old errors
	 * and takes focus from both fields before reading them. An empty email is checked before an
	 * empty password, so only one toast shows.
	 */
	@OnClick(R.id.login_button)
	public void generateAuthCode()
	{
		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);
		mUsernameView.setFocusable(false);
		mPasswordView.setFocusable(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Store values at the time of the login attempt.
		String email = mUsernameView.getText().toString();
		String password = mPasswordView.getText().toString();

		if (TextUtils.isEmpty(email))
		{
			KOIToastUtils.toast(this, R.string.enter_email);
			showProgress(false);
		}
		else if (TextUtils.isEmpty(password))
		{
			KOIToastUtils.toast(this, R.string.enter_password);
			showProgress(false);
		}
		else
		{
			// The keyboard is hidden only once both fields have passed the empty checks.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

			// Without a network, no request is sent; taskFailed restores the form and shows the
			// sign-in failure dialog because its message is non-null.
			if (!KOIUtils.isNetworkAvailable())
			{
				taskFailed(null, getString(R.string.no_network_connection));
			}
			else
			{
				showProgress(true);
				mRememberCheckbox.setEnabled(false);

				// The remember-me choice is saved before the request, so it is kept even if
				// sign-in then fails.
				if (mRememberCheckbox.isChecked())
				{
					KOIPreference.put("login_email", mUsernameView.getText().toString());
				}
				else
				{
					KOIPreference.remove("login_email");
				}

				AuthAPI.authorizeUser(email, password).enqueue(new Callback<Token>()
				{
					@Override
					public void onResponse(Call<Token> call, Response<Token> response)
					{
						Token token = response.body();

						// Nothing is touched once the activity is destroyed, since the callback
						// can arrive after the user has left the screen.
						if (!isDestroyed())
						{
							// A body with a non-empty error field is treated as a failed sign-in,
							// even though the HTTP call itself succeeded.
							if (!TextUtils.isEmpty(token.error))
							{
								taskFailed(null, token.error_description);
							}
							else
							{
								KOIPreference.put("access_token", token.access_token);
								KOIPreference.put("token_type", token.token_type);
								KOIPreference.put("expires_in", token.expires_in);
								KOIPreference.put("refresh_token", token.refresh_token);

								// credentials joins the type and the token with one space; for
								// example, type T and token abc give "T abc".
								KOIPreference.put("credentials", token.token_type + " " + token.access_token);

								loadUserData(mUsernameView.getText().toString());
							}
						}
					}

					@Override
					public void onFailure(Call<Token> call, Throwable t)
					{
						handleLoginFailure(t);
					}
				});
			}
		}
	}

	/**
	 * Second step of sign-in: fetches the user, then that user's teams, picks the role to sign in
	 * with, and either opens the film list or reports an unsupported account.
	 */
	private void loadUserData(String email)
	{
		String loginAs = KOIPreference.getString("pref_environment_login_as_email");

		// Null and empty both become "", so only debug builds with a non-empty override load
		// another account; release builds always load the email passed in.
		if (TextUtils.isEmpty(loginAs))
		{
			loginAs = "";
		}

		String emailToLoad = (Config.DEBUGGABLE && !TextUtils.isEmpty(loginAs) ? loginAs : email);

		UserAPI.getUser(emailToLoad).enqueue(new Callback<User>() {
			@Override
			public void onResponse(Call<User> call, Response<User> response)
			{
				final User user = response.body();

				List<Integer> teamIds = new ArrayList<>();

				// Only roles with a positive team id are queried, so a role whose team id is null
				// or 0 is never part of the team request.
				for (Role role : user.roles)
				{
					if (role.teamId != null && role.teamId > 0)
					{
						teamIds.add(role.teamId);
					}
				}

				Integer[] teamIdsArr = teamIds.toArray(new Integer[teamIds.size()]);

				TeamsAPI.query(teamIdsArr).enqueue(new Callback<List<Team>>()
				{
					@Override
					public void onResponse(Call<List<Team>> call, Response<List<Team>> response)
					{
						// As for the token, no UI work once the activity is gone.
						if (isDestroyed())
						{
							return;
						}
						List<Team> teams = response.body();
						Role.attachTeams(teams, user.roles);

						Role foundRole = null;

						// The first athlete role in a team with sport id 1 wins. Otherwise the
						// first athlete role found is used. role.team is filled by attachTeams
						// above; a role whose team was not returned is passed over.
						for (Role role : user.roles)
						{
							if (!role.isAthlete() || role.team == null)
							{
								continue;
							}

							if (foundRole == null)
							{
								foundRole = role;
							}

							if (role.team.sportId.equals(1))
							{
								user.currentRole = role;
								break;
							}
						}

						// Falls back to the first athlete role when no role matched sport id 1.
						// For example, athlete roles in teams with sport ids [2, 1] pick the
						// second role; a lone role in a sport 2 team is picked here. With no
						// athlete role at all, currentRole stays null.
						if (user.currentRole == null)
						{
							user.currentRole = foundRole;
						}

						// With no usable athlete role, the unsupported-account dialog is shown.
						// taskFailed(null, null) then logs out without adding its own failure
						// dialog, because both arguments are null.
						if (user.currentRole == null)
						{
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
							dialogBuilder.setTitle(R.string.unsupported_title);
							dialogBuilder.setMessage(R.string.unsupported_desc);
							dialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});
							dialogBuilder.create().show();
							showProgress(false);
							taskFailed(null, null);
						}
						else
						{
							// The current user must be set before trackCurrentUser, which reads
							// currentRole.team.leagueId from User.getCurrentUser().
							User.setCurrentUser(user);
							User.getCurrentUser().updateLastAccessed();
							trackCurrentUser();

							KOIPreference.put("user_email", user.email);
							FilmListActivity.callMe(LoginActivity.this);
							// finish removes the login screen, so going back from the film list
							// does not return here.
							finish();
						}
					}

					@Override
					public void onFailure(Call<List<Team>> call, Throwable t)
					{
						handleLoginFailure(t);
					}
				});
			}

			@Override
			public void onFailure(Call<User> call, Throwable t)
			{
				handleLoginFailure(t);
			}
		});
	}

	/**
	 * Shared failure path of the token, user and team requests. A KOINetworkThrowable goes to
	 * taskFailed, which logs out and shows the failure dialog; any other throwable only shows the
	 * no-network toast and does not call logout.
	 */
	private void handleLoginFailure(Throwable t)
	{
		if (!isDestroyed())
		{
			showProgress(false);

			if (t instanceof KOINetworkThrowable)
			{
				taskFailed((KOINetworkThrowable) t, null);
			}
			else
			{
				KOIToastUtils.toast(LoginActivity.this, R.string.no_network_connection);
			}
		}
	}

	/**
	 * Needs a non-empty email field. It sends a reset request for that email and reports the
	 * outcome by toast. Only HTTP 200 counts as success; any other response code shows the failure
	 * toast.
	 */
	@OnClick(R.id.password_reset_button)
	public void resetPassword()
	{
		if (TextUtils.isEmpty(mUsernameView.getText()))
		{
			KOIToastUtils.toast(this, R.string.enter_email);
		}
		else
		{
			Type resetPassword = new Type();
			resetPassword.type = 1;

			UserAPI.resetPassword(mUsernameView.getText().toString(), resetPassword).enqueue(new Callback<ResponseBody>()
			{
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
				{
					if (!isDestroyed())
					{
						if (response.code() == HttpURLConnection.HTTP_OK)
						{
							KOIToastUtils.toast(LoginActivity.this, R.string.password_reset_successful);
						}
						else
						{
							KOIToastUtils.toast(LoginActivity.this, R.string.password_reset_failed);
						}
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t)
				{
					if (!isDestroyed())
					{
						showProgress(false);

						// Network errors go through taskFailed with the reset-failed text, so they
						// also log out and show the sign-in failure dialog. Other throwables only
						// show a toast.
						if (t instanceof KOINetworkThrowable)
						{
							taskFailed((KOINetworkThrowable) t, KOIResourceUtils.getString(R.string.password_reset_failed));
						}
						else
						{
							KOIToastUtils.toast(LoginActivity.this, R.string.no_network_connection);
						}
					}
				}
			});
		}
	}

	/**
	 * true swaps the login button for the spinner and disables the checkbox and both fields,
	 * including touch focus. false reverses each change, which also undoes the setFocusable(false)
	 * at the start of generateAuthCode.
	 */
	public void showProgress(boolean show)
	{
		mRememberCheckbox.setEnabled(!show);

		mLoginButton.setVisibility(show ? View.GONE : View.VISIBLE);
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

		mUsernameView.setEnabled(!show);
		mPasswordView.setEnabled(!show);

		mUsernameView.setFocusable(!show);
		mPasswordView.setFocusable(!show);

		mUsernameView.setFocusableInTouchMode(!show);
		mPasswordView.setFocusableInTouchMode(!show);
	}

	/**
	 * Ends a failed attempt: restores the form and calls logout. When either argument is non-null,
	 * it shows a dialog whose text is always R.string.check_your_email rendered as HTML. Focus
	 * returns to the password field in every case.
	 */
	private void taskFailed(KOINetworkThrowable error, String message)
	{
		showProgress(false);
		logout();

		if (error != null || message != null)
		{
			String text = getString(R.string.check_your_email);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
			dialogBuilder.setTitle(R.string.failed_to_sign_in);
			dialogBuilder.setMessage(Html.fromHtml(text));
			dialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			dialogBuilder.create().show();
		}
		mPasswordView.requestFocus();
	}

	/**
	 * Runs on the UI thread.
	 */
	private void resetVersionClickCounter()
	{
		// Starting from 5, five taps within one window bring the count to 0.
		isVersionClicked = false;
		versionClickCount = 5;
	}

	/**
	 * Requires a current user whose currentRole has a team. The sport name is the text before the
	 * first " - " in the league name, so "A - B - C" gives "A"; without that separator it stays
	 * "N/A". A failed league request is only printed.
	 */
	@Override
	public void trackCurrentUser()
	{
		final User user = User.getCurrentUser();

		LeaguesAPI.get(user.currentRole.team.leagueId).enqueue(new Callback<League>() {
			@Override
			public void onResponse(Call<League> call, Response<League> response)
			{
				League league = response.body();
				String leagueName = league.name;
				String sportName = "N/A";

				if (leagueName.contains(" - ")) {
					sportName = leagueName.substring(0, leagueName.indexOf(" - "));
				}

				KOIAnalytics.getInstance().identify(user, sportName, leagueName);
			}

			@Override
			public void onFailure(Call<League> call, Throwable t)
			{
				t.printStackTrace();
			}
		});
	}

	/**
	 * Only request code 0 with RESULT_OK is handled. A true debug_mode extra prefills the debug
	 * credentials; otherwise the remembered email and checkbox state are restored as in a release
	 * onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			if (data.getBooleanExtra("debug_mode", false))
			{
				mUsernameView.setText("athlete@demo.example");
				mPasswordView.setText("PASSWORD_PLACEHOLDER");
			}
			else
			{
				mUsernameView.setText(KOIPreference.getString("login_email"));
				mRememberCheckbox.setChecked(KOIPreference.contains("login_email"));
			}
		}
	}
}

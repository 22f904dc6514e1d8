/*
 * Lets a logged-in user post an update, either a mood update or a special update addressed to one
 * user, with the kind chosen by intent extras. A mood update carries a score from 1 to 5, a
 * message, an optional image, and a share target: everyone, chosen groups or only the user.
 * onCreate binds the views, and init picks the mode and wires the buttons. doSubmit validates the
 * input and locks the button, and doPost copies the UI state on the main thread.
 * doPostInBackground then builds and sends the form on a single worker thread and returns to the
 * UI thread to toast, finish or unlock. Group choices are saved per group id in shared
 * preferences, so they carry over between visits.
 */
package com.elvetec.happywe.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.MyConstants;
import com.elvetec.happywe.backend.ApiCall;
import com.elvetec.happywe.backend.HttpFormPost;
import com.elvetec.happywe.backend.models.ApiErrorResponse;
import com.elvetec.happywe.backend.models.ApiOkResponse;
import com.elvetec.happywe.events.EventConnectionsRefreshed;
import com.elvetec.happywe.events.EventTimelineRefreshed;
import com.elvetec.happywe.helper.Dialogs;
import com.elvetec.happywe.helper.ImageHelper;
import com.elvetec.happywe.models.Group;
import com.elvetec.happywe.models.Update;
import com.elvetec.happywe.utils.Emoji;
import com.elvetec.happywe.utils.Utils;
import com.elvetec.happywe.views.MultiSpinner;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.talvarix.happywe.R;

/**
 * Implements the spinner and image-helper callbacks so that group ticks and picked images land in
 * fields that doPost reads at submit time.
 */
public class ActUpdate extends MyActionBarActivity
		implements MultiSpinner.MultiSpinnerListener, ImageHelper.ImageHelperListener {
	private static final String TAG = "ActUpdate";
	/**
	 * Read only when the update type is not Self; a missing extra gives recipient id 0.
	 */
	public static final String EXTRA_USER_ID = "user_id";
	/**
	 * Holds an Update.Type ordinal; when the extra is absent the activity runs in Self mode.
	 */
	public static final String EXTRA_UPDATE_TYPE = "update_type";

	Utils mUtils = new Utils();
	Uri mPickedImage;
	AppPreferences mPrefs = new AppPreferences();
	LinearLayout moodsContainer;
	MultiSpinner groupSpinner;
	EditText message;
	SimpleDraweeView chosenImage;
	TextView myselfExplanationText;
	View wrapper;
	Button submit, attachImage, everyoneBtn, selectBtn, myselfBtn;
	View shareTypeContainer;
	private List<Group> mGroups;
	/**
	 * Filled by onItemsSelected and left null in special mode, because initGroupSpinner never runs
	 * there; doSubmit only reads it in Self mode.
	 */
	private List<Integer> mSelectedGroupIds;
	private List<String> mSelectedGroupNames;
	File mCapturedImageFile;
	Uri mCapturedImageURI;
	private ImageHelper imageHelper;
	private String mPhotoFileName;
	private SoundPool soundPool;
	private int SOUNDID;
	private Update.Type updateType = Update.Type.Self;
	private int mUserId;
	private ProgressDialog progressDialog;
	private View mCurrentSelectedMoodButton;
	/**
	 * Score 1 to 5 from the tapped smiley, and 0 until one is tapped; doSubmit checks the button
	 * field instead, and special mode always posts 0.
	 */
	private int mCurrentSelectedMood = 0;
	/**
	 * A single worker thread, so each post runs off the main thread and posts run one at a time;
	 * it is shut down in onDestroy.
	 */
	private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_update);
		moodsContainer = (LinearLayout) findViewById(R.id.moods);
		message = (EditText) findViewById(R.id.act_update_message);
		groupSpinner = (MultiSpinner) findViewById(R.id.select_groups);
		myselfExplanationText = (TextView) findViewById(R.id.myself_explanation);
		wrapper = findViewById(R.id.wrapper);
		attachImage = (Button) findViewById(R.id.doAttachImage);
		submit = (Button) findViewById(R.id.doSubmit);
		chosenImage = (SimpleDraweeView) findViewById(R.id.chosen_image);
		shareTypeContainer = findViewById(R.id.share_type_container);
		everyoneBtn = (Button) findViewById(R.id.btn_everyone);
		selectBtn = (Button) findViewById(R.id.btn_select);
		myselfBtn = (Button) findViewById(R.id.btn_myself);

		initActionBar();
		init();
	}

	void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	void init() {
		imageHelper = new ImageHelper(this, this);

		// The login check returns before any listener is attached, so a logged-out user only sees
		// the login screen.
		if (!mUtils.isLoggedIn()) {
			startActivity(new Intent(this, ActLoginRegister.class));
			finish();
			return;
		}

		setTitle(R.string.title_update);

		checkShareIntent();

		// Example: with no extra, packedType equals Self's ordinal, updateType stays Self and
		// mUserId stays 0.
		final int packedType = getIntent().getIntExtra(EXTRA_UPDATE_TYPE, Update.Type.Self.ordinal());

		if (packedType != Update.Type.Self.ordinal()) {
			// An ordinal outside the enum's range throws here, so callers must pass a real
			// Update.Type ordinal.
			updateType = Update.Type.values()[packedType];
			mUserId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
		}

		if (updateType == Update.Type.Self) {
			initGroupSpinner();
		} else {
			initSpecial();
		}

		animateBackground();

		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		// The sound is loaded once here and played only by playSound after a successful mood-5
		// post.
		SOUNDID = soundPool.load(this, R.raw.shakuhachi2, 1);
		everyoneBtn.setSelected(true);

		everyoneBtn.setOnClickListener(this::onShareButtonClick);
		selectBtn.setOnClickListener(this::onShareButtonClick);
		myselfBtn.setOnClickListener(this::onShareButtonClick);
		attachImage.setOnClickListener(view -> doAttachImage());
		submit.setOnClickListener(view -> doSubmit());
	}

	private void initGroupSpinner() {
		mSelectedGroupIds = new ArrayList<>();
		mSelectedGroupNames = new ArrayList<>();
		// The spinner positions follow mGroups order, and onItemsSelected maps selected[i] back
		// through mGroups.get(i), so the two must stay in the same order.
		mGroups = Group.getGroups(this);

		List<String> list = new ArrayList<String>();
		for (Group group: mGroups) {
			list.add(mUtils.getGroupName(group.name));
			mSelectedGroupIds.add(group.groupId);
			mSelectedGroupNames.add(mUtils.getGroupName(group.name));
		}

		groupSpinner.setItems(list, getString(R.string.act_update_all_groups), getString(R.string.act_update_delen_met_), this);

		int[] smileyButtonIds = {R.id.mood_1, R.id.mood_2, R.id.mood_3, R.id.mood_4, R.id.mood_5};
		final ImageButton[] imageButtons = new ImageButton[5];
		for(int i = 0; i < 5; i++) {
			imageButtons[i] = (ImageButton) findViewById(smileyButtonIds[i]);
		}

		int[] smileyDrawables = {R.drawable.smilie1_noback, R.drawable.smilie2_noback,
				R.drawable.smilie3_noback, R.drawable.smilie4_noback, R.drawable.smilie5_noback};
		for(int i = 0; i < 5; i++) {
			imageButtons[i].setImageResource(smileyDrawables[i]);

			// whichButton is the 1-based mood score and j the array index skipped by the shrink
			// loop. Example: tapping the third button gives mood 3, scales it to 1.2 and scales
			// the other four back to 1.0.
			final int whichButton = i+1;
			final int j = i;
			imageButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectMood(v, whichButton);
					v.animate()
							.setDuration(300)
							.scaleX(1.2f)
							.scaleY(1.2f)
							.setInterpolator(new android.view.animation.OvershootInterpolator())
							.start();
					for(int k = 0; k < imageButtons.length; k++) {
						if (k != j) {
							imageButtons[k].animate()
									.setDuration(300)
									.scaleX(1.0f)
									.scaleY(1.0f)
									.setInterpolator(new android.view.animation.OvershootInterpolator())
									.start();
						}
					}
				}
			});
		}

		// Restores each group's saved tick, defaulting to true so a group never seen before starts
		// selected. Calling onItemsSelected then fills both lists and saves the flags again.
		boolean[] selected = new boolean[mGroups.size()];
		for(int i = 0; i < mGroups.size(); i++)
			selected[i] = getGroupShareSelected(mGroups.get(i).groupId);

		groupSpinner.setSelected(selected);
		onItemsSelected(selected);
	}

	private void initSpecial() {
		// With moods hidden, no mood is ever selected, which is why doSubmit skips its checks
		// outside Self mode.
		moodsContainer.setVisibility(View.GONE);
		groupSpinner.setVisibility(View.GONE);
		attachImage.setVisibility(View.GONE);
		shareTypeContainer.setVisibility(View.GONE);
		message.setHint(R.string.act_update_message_special);
		String types[] = getResources().getStringArray(R.array.special_update_titles);
		// Type ordinal N takes title N-1; for example, ordinal 2 shows the second title in the
		// array.
		getSupportActionBar().setTitle(types[updateType.ordinal() - 1]);
		submit.setText(R.string.act_update_submit_special);
	}

	private void checkShareIntent() {
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		final String action = intent.getAction();

		// Only a SEND intent carrying a stream is handled; the shared Uri becomes the preview and
		// the image to post unless a later pick replaces it.
		if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
			try {
				mPickedImage = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

				if (mPickedImage != null) {
					chosenImage.setVisibility(View.VISIBLE);
					chosenImage.setImageURI(mPickedImage);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	void actionHome() {
		finish();
	}

	void animateBackground() {
		((TransitionDrawable) wrapper.getBackground()).startTransition(MyConstants.ANIMATION_FAST);
	}

	void onShareButtonClick(final View shareButton) {
		// Exactly one of the three buttons ends up selected. doPost reads everyoneBtn and
		// myselfBtn to decide the groups and the private flag.
		everyoneBtn.setSelected(shareButton.getId() == R.id.btn_everyone);
		selectBtn.setSelected(shareButton.getId() == R.id.btn_select);
		myselfBtn.setSelected(shareButton.getId() == R.id.btn_myself);
		// The group spinner shows only for Select, and the explanation text shows only for Myself.
		groupSpinner.setVisibility(shareButton.getId() == R.id.btn_select ? View.VISIBLE : View.GONE);
		myselfExplanationText.setVisibility(shareButton.getId() == R.id.btn_myself ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemsSelected(boolean[] selected) {
		// Both lists are rebuilt from scratch, and the flag of every group, ticked or not, is
		// written back to preferences.
		mSelectedGroupIds.clear();
		mSelectedGroupNames.clear();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				mSelectedGroupIds.add(mGroups.get(i).groupId);
				mSelectedGroupNames.add(mGroups.get(i).name);
			}
			setGroupShareSelected(mGroups.get(i).groupId, selected[i]);
		}
	}

	private void setGroupShareSelected(int groupId, boolean selected) {
		// The key is "group_share_" plus the id; apply writes in the background, and
		// getGroupShareSelected reads the same key.
		mPrefs.getSharedPreferences().edit().putBoolean("group_share_" + groupId, selected).apply();
	}

	private boolean getGroupShareSelected(int groupId) {
		return mPrefs.getSharedPreferences().getBoolean("group_share_" + groupId, true);
	}

	void selectMood(View view, int whichButton) {
		// store padding because the background change resets it.
		final int paddingLeft = view.getPaddingLeft();
		final int paddingTop = view.getPaddingTop();
		final int paddingRight = view.getPaddingRight();
		final int paddingBottom = view.getPaddingBottom();

		// reset the previous selected button back to not selected
		if (mCurrentSelectedMoodButton != null) {
			// The previous button gets this view's saved padding, which assumes all mood buttons
			// share the same padding.
			mCurrentSelectedMoodButton.setBackgroundResource(R.drawable.smiley_button);
			mCurrentSelectedMoodButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}

		// set this mood as the currently selected mood
		view.setBackgroundResource(R.drawable.smiley_hilight);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		// store the currently selected mood, so we can reset it in the next method call
		mCurrentSelectedMoodButton = view;
		mCurrentSelectedMood = whichButton;
	}

	void doAttachImage() {
		imageHelper.startImageChooser();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Routes the gallery pick (3111) and the camera capture (4222) results to imageHelper,
		// which reports back through onImagesChosen or onError.
		if (requestCode == 3111) {
			imageHelper.onPickImageResult(resultCode, data);
		} else if (requestCode == 4222) {
			imageHelper.onCaptureImageResult(resultCode, data);
		}
	}

	void doSubmit() {
		if (updateType == Update.Type.Self) {
			// Validation checks the spinner's list whatever share button is chosen, so unticking
			// every group blocks Everyone and Myself too.
			if (mCurrentSelectedMoodButton == null) {
				showToast(R.string.act_update_error_no_mood);
				return;
			}

			if (mSelectedGroupIds.size() == 0) {
				showToast(R.string.act_update_error_no_group);
				return;
			}
		}

		// Off until the post fails, so a second tap cannot post the update twice.
		submit.setEnabled(false);
		// The dialog is dismissed on the UI thread when the background post ends or stops early.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_update));
		progressDialog.show();

		doPost();
	}

	void doPost() {
		// Copies every piece of UI state here on the main thread, because the worker must not
		// touch views; the group list is copied so that later spinner changes cannot alter a
		// running post.
		final Uri pickedImage = mPickedImage;
		final List<Integer> selectedGroupIds = updateType == Update.Type.Self ? new ArrayList<>(mSelectedGroupIds) : new ArrayList<>();
		// Everyone replaces the ticked groups with every group the user has.
		if (updateType == Update.Type.Self && everyoneBtn.isSelected()) {
			selectedGroupIds.clear();
			for (Group group : mGroups) {
				selectedGroupIds.add(group.groupId);
			}
		}
		final String updateMessage = message.getText().toString();
		final boolean isPrivate = myselfBtn.isSelected();
		final int mood = mCurrentSelectedMood;

		mUtils.hideKeyboard(message);
		backgroundExecutor.execute(() -> doPostInBackground(pickedImage, selectedGroupIds, updateMessage, isPrivate, mood));
	}

	private void doPostInBackground(Uri pickedImage, List<Integer> selectedGroupIds, String updateMessage, boolean isPrivate, int mood) {
		// Turns the picked image into a file path for upload; if an image was picked but no path
		// comes back, the post stops before anything is sent.
		String filepath = pickedImage == null ? null : mUtils.saveUriToDisk(pickedImage);
		boolean ok = true;

		if (pickedImage != null && TextUtils.isEmpty(filepath)) {
			runOnUiThread(() -> {
				showToast(R.string.error_message_try_later);
				submit.setEnabled(true);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			});
			return;
		}

		String joinedIds = "";
		if (updateType == Update.Type.Self) {
			StringBuilder ids = new StringBuilder();
			for (int id : selectedGroupIds) {
				ids.append(Integer.toString(id));
				// Example: ids [3, 7, 9] give "3,7,9", because the comma is skipped for the entry
				// whose index is the last one.
				if (selectedGroupIds.indexOf(id) != selectedGroupIds.size() - 1) {
					ids.append(",");
				}
			}
			joinedIds = ids.toString();
		}

		final String emoji = Emoji.convertAll(updateMessage);
		final Map<String, String> postData = new HashMap<>();
		postData.put("update[score]", String.valueOf(mood));
		postData.put("update[message]", Emoji.convertAll(emoji));

		if (updateType == Update.Type.Self) {
			postData.put("update[group_ids]", joinedIds);
			if (isPrivate) {
				// is_private is sent only when Myself is selected, and is left out otherwise.
				postData.put("update[is_private]", "1");
			}
			mUtils.trackEvent("Action", String.format("Update with score: %s to %s groups", mood, selectedGroupIds.size()));
		} else {
			postData.put("update[recipient_id]", Integer.toString(mUserId));
			postData.put("update[type]", Integer.toString(updateType.ordinal()));
		}

		if (!TextUtils.isEmpty(filepath)) {
			postData.put("image", filepath);
		}

		try {
			URL url = new URL(ApiCall.UPDATE.getUrl());
			// The session token is sent if there is one, or null otherwise.
			String response = HttpFormPost.execute(url, postData, mPrefs.sessionToken().getOr(null));

			if (!TextUtils.isEmpty(response)) {
				Gson gson = new Gson();
				ApiOkResponse okResponse = gson.fromJson(response, ApiOkResponse.class);
				// ok == 1 means success. A streak above zero opens the highlight screen, and the
				// finally below still finishes this activity because ok stays true.
				if (okResponse != null && okResponse.ok == 1) {
					if (this.updateType == Update.Type.Self) {
						for (int groupId : selectedGroupIds) {
							mUtils.saveGroupUpdate(groupId, mood);
						}
						final int numberOfDaysInStreak = okResponse.oneGoodThingStreak;
						if (numberOfDaysInStreak > 0) {
							runOnUiThread(() -> startActivity(new Intent(ActUpdate.this, ActHighlight.class)
									.putExtra(ActHighlight.EXTRA_TYPE, ActHighlight.TYPE_STREAK)
									.putExtra(ActHighlight.EXTRA_HAPPY_SCORE, mood)
									.putExtra(ActHighlight.EXTRA_STREAK_DAYS, numberOfDaysInStreak)));
							ok = true;
						} else {
							runOnUiThread(() -> {
								mUtils.showToast(getString(R.string.update_send), Toast.LENGTH_SHORT);
								finish();
							});
							ok = true;
						}
					} else {
						ok = true;
						String types[] = getResources().getStringArray(R.array.special_update_types);
						// The bounds check keeps the index ordinal-1 inside the array before a
						// title is formatted.
						if (updateType.ordinal() > 0 && updateType.ordinal() <= types.length) {
							String text = String.format(getString(R.string.special_update_sent), types[updateType.ordinal() - 1]);
							runOnUiThread(() -> mUtils.showToast(text, Toast.LENGTH_SHORT));
						}
					}
					EventBus.getDefault().post(new EventTimelineRefreshed(null));

					// Only a successful mood-5 post with the sound preference on plays the sound;
					// special updates post mood 0, so they never do.
					if (mood == 5 && mPrefs.enableHappySound().get()) {
						runOnUiThread(ActUpdate.this::playSound);
					}
				} else {
					// On failure the reply is parsed again as an error, and its first message is
					// shown in a popup that finishes the activity. ok stays false, so the button
					// is unlocked in the meantime. An error reply without messages counts as done.
					ApiErrorResponse errorResponse = gson.fromJson(response, ApiErrorResponse.class);
					if (errorResponse != null && errorResponse.errors != null && errorResponse.errors.length > 0) {
						ok = false;
						showPopup(errorResponse.errors[0].message);
					} else {
						ok = true;
					}
				}
			} else {
				runOnUiThread(() -> showToast(R.string.error_message_try_later));
				ok = false;
			}
		} catch (MalformedURLException e) {
			runOnUiThread(() -> mUtils.showToast(R.string.error_message_try_later));
			ok = false;
		} catch (JsonSyntaxException e) {
			runOnUiThread(() -> mUtils.showToast(R.string.error_message_try_later));
			ok = false;
		} finally {
			// Runs after every path past the early return. It broadcasts a connections refresh,
			// then finishes or unlocks the button, dismisses the dialog and deletes the upload
			// file.
			EventBus.getDefault().post(new EventConnectionsRefreshed());
			boolean finalOk = ok;
			runOnUiThread(() -> {
				if (finalOk) {
					finish();
				} else {
					submit.setEnabled(true);
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			});
			if (!TextUtils.isEmpty(filepath)) {
				File file = new File(filepath);
				// Removes the file at the path from saveUriToDisk once the post is over, whatever
				// its outcome.
				file.delete();
			}
		}
	}

	void showPopup(final String message) {
		runOnUiThread(() -> showPopupOnUiThread(message));
	}

	private void showPopupOnUiThread(final String message) {
		// Pressing any button or dismissing the dialog finishes the activity.
		Dialogs.createSimple(this, message)
				.onAny((dialog, which) -> finish())
				.dismissListener(dialog -> finish())
				.show();
	}

	private void playSound() {
		final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		final float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		final float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: music volume 6 of 15 gives 0.4 on both channels; the sound plays at priority 1,
		// with no loop, at normal rate.
		final float volume = actualVolume / maxVolume;
		soundPool.play(SOUNDID, volume, volume, 1, 0, 1f);

	}

	void hideProgressDialog() {
		// Can be called from any thread, because the dismissal is posted to the UI thread.
		runOnUiThread(() -> {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		});
	}

	void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onImagesChosen(List<ChosenImage> list) {
		// Only the first chosen image is used, and only if it exists on disk as a non-empty file;
		// anything else shows the generic error.
		if (list != null && !list.isEmpty() && list.get(0).isSuccess()) {
			final File imageFile = new File(list.get(0).getOriginalPath());
			if (imageFile.isFile() && imageFile.length() != 0) {
				chosenImage.setVisibility(View.VISIBLE);
				chosenImage.setImageURI(Uri.fromFile(imageFile));
				// Replaces any image received through a share intent.
				mPickedImage = Uri.fromFile(imageFile);
			} else {
				onError(getString(R.string.error_message));
			}
		} else {
			onError(getString(R.string.error_message));
		}
	}

	@Override
	public void onError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow finishes the activity without posting.
			actionHome();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Stops the worker, dropping queued posts and interrupting a running one, before the sound
		// pool is released.
		backgroundExecutor.shutdownNow();
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}

}

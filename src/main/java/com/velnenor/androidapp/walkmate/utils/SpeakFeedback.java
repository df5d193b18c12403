/*
 * Speaks training statistics aloud through TextToSpeech and ducks other audio while it talks. The
 * constructor loads user settings on a background thread. startVoiceFeedback creates the speech
 * engine only after those settings are loaded; if they are not, it marks a deferred start that the
 * loader runs when it finishes. onInit sets the voice language and the audio manager. Callers then
 * push current values through updateTrainingData, and distance and time thresholds decide when
 * speakTrainingData queues phrases. A phrase counter pairs the audio-focus request with its
 * release, and call-state callbacks stop speech while the phone rings.
 */
package com.velnenor.androidapp.walkmate.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.persistence.SharedPreferencesHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

public class SpeakFeedback extends PhoneStateListener implements
        OnInitListener {

    /**
     * The two arrays are index-aligned, and mLanguageSpeak picks one entry from each to build the
     * Locale, so a valid index is 0 to 5. The stored default of 2 gives the third pair.
     */
    private final String[] mLanguageArray = {"de", "en-gb", "en-us", "es", "fr", "it"};
    private final String[] mCountryArray = {"DEU", "GBR", "USA", "ESP", "FRA", "ITA"};
    public final static int STREAM_TYPE = 3;
    private Context mContext;
    private TextToSpeech mTTS;
    // User Settings
    private SharedPreferencesHelper mSharedPrefs;
    /**
     * A value of -1 means no period has been loaded yet, and checkTimeLimit skips timed feedback
     * while it holds.
     */
    private int mFeedbackPeriod = -1;
    private int mLanguageSpeak;
    private boolean mVoiceFeedbackEnabled;
    private boolean mSayCalories;
    private boolean mSaySpeed;
    private boolean mSayDistance;
    private boolean mSayTrainingDuration;
    private int mDistanceUnit;
    /**
     * Distance step between spoken reports. It is multiplied by 1000 before being compared with
     * mDistance, which the metric branch divides by 1000 to get kilometres.
     */
    private float mVoiceFBByDistance = 1;
    // Current training data
    private float mDistance;
    private float mCurrentSpeed;
    private float mCalories;
    private long mDuration;
    // Other useful data
    private float mVoiceFBDistanceTrigger = 0;
    /**
     * The mDuration value at the last timed report; checkTimeLimit measures the period from here.
     */
    private long mLastFeedbackTime;
    private AudioManager mAm;
    private boolean mPhoneIsRinging = false;
    private Locale mCurrLanguage;
    private String mSpeechText;
    /**
     * These flags are written by the loader thread, the speech callback thread and callers, so
     * they are volatile.
     */
    private volatile boolean mSpeakingTrainingData = false;
    private volatile boolean mShouldStartAfterLoading = false;
    private volatile boolean mPreferencesLoaded = false;
    /**
     * Passed to every speak call. It sets the output stream and an utterance id, and the
     * completion listener is only notified for utterances that carry an id.
     */
    private HashMap<String, String> mStreamHash;
    private boolean mTTSReady = false;
    /**
     * Count of queued phrases that have not finished. Audio focus is requested while it is below 1
     * and released when completions bring it back below 1.
     */
    private int mPhrasesCount = 0;

    private OnUtteranceCompletedListener mOnUtteranceCompletedListener =
            new OnUtteranceCompletedListener() {

                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    // Cleared on any completed phrase, not only the last one, so a new batch can
                    // be queued while earlier phrases are still pending.
                    mSpeakingTrainingData = false;
                    synchronized (SpeakFeedback.this) {
                        mPhrasesCount--;
                        if (mAm != null && mPhrasesCount < 1) {
                            // Clamped back to 0 so that extra completions, for example after
                            // cancelSpeaking reset the counter, cannot leave it negative.
                            mPhrasesCount = 0;
                            mAm.abandonAudioFocus(mAudioFocusChangeListener);
                        }
                    }
                }
            };

    private OnAudioFocusChangeListener mAudioFocusChangeListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * Each phone-state broadcast registers this object as the call-state listener, which drives
     * onCallStateChanged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(SpeakFeedback.this,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

    };
    /**
     * Settings load on another thread, so right after construction the fields still hold their
     * defaults until mPreferencesLoaded becomes true.
     */
    public SpeakFeedback(Context context) {
        mContext = context;
        mSharedPrefs = ApplicationData.getPreferences();
        loadPreferences();
    }

    private void loadPreferences() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // We must be sure that Context is not null while loading preferences
                if (mContext != null) {
                    mSharedPrefs = ApplicationData.getPreferences();
                    mLanguageSpeak = mSharedPrefs.getInt(
                            "voice_feedback_language",
                            2);
                    mVoiceFeedbackEnabled = mSharedPrefs.getBoolean(
                            "voice_feedback_enabled", false);
                    mSayCalories = mSharedPrefs.getBoolean(
                            "voice_feedback_calories", true);
                    mSaySpeed = mSharedPrefs.getBoolean(
                            "voice_feedback_speed", false);
                    mSayTrainingDuration = mSharedPrefs.getBoolean(
                            "voice_feedback_duration",
                            false);
                    mSayDistance = mSharedPrefs.getBoolean(
                            "voice_feedback_distance",
                            false);
                    mVoiceFBByDistance = mSharedPrefs.getFloat(
                            "distance_voice_feedback",
                            mVoiceFBByDistance);
                    // Resets the first distance trigger to one step, for example a step of 1.5
                    // gives 1500.
                    mVoiceFBDistanceTrigger = mVoiceFBByDistance * 1000;
                    mDistanceUnit = mSharedPrefs.getInt(
                            "distance_unit",
                            mDistanceUnit);
                    int speakTimer = mSharedPrefs.getInt(
                            "voice_feedback_timer",
                            3);
                    int[] periodValues = mContext.getResources()
                            .getIntArray(R.array.voice_time_array_values);
                    // The stored timer value is an index into the resource array of periods; with
                    // the default 3 it reads the fourth entry and must stay within the array.
                    mFeedbackPeriod = periodValues[speakTimer];
                    mStreamHash = new HashMap<>();
                    mStreamHash.put(
                            TextToSpeech.Engine.KEY_PARAM_STREAM,
                            String.valueOf(STREAM_TYPE));
                    mStreamHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
                    // Marked loaded before the deferred start, because startVoiceFeedback checks
                    // this flag; otherwise it would call reloadPreferences again instead of
                    // creating the engine.
                    mPreferencesLoaded = true;
                    if (mShouldStartAfterLoading) {
                        mShouldStartAfterLoading = false;
                        startVoiceFeedback();
                    }
                }
            }
        }).start();
    }

    /**
     * Forces a start once the reload finishes. It also stops any speech and resets the distance
     * and time counters through cancelSpeaking.
     */
    public synchronized void reloadPreferences() {
        mShouldStartAfterLoading = true;
        mPreferencesLoaded = false;
        cancelSpeaking();
        loadPreferences();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Returns without marking the engine ready if the mTTS field is not assigned.
            if (mTTS == null) {
                return;
            }
            mTTSReady = true;
            // mCurrLanguage is first set here, and getStringCurrLanguage depends on it, which is
            // why every speaking path checks mTTSReady.
            mCurrLanguage = new Locale(mLanguageArray[mLanguageSpeak], mCountryArray[mLanguageSpeak]);
            mTTS.setLanguage(mCurrLanguage);
            mAm = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            // The cast requires the context passed to the constructor to be the ApplicationData
            // instance.
            if (mTTS.getDefaultEngine() != null) {
                ((ApplicationData) mContext)
                        .setDefaulEngineSpeak(mTTS.getDefaultEngine());
            }
            mTTS.setOnUtteranceCompletedListener(mOnUtteranceCompletedListener);
        }
    }

    public void startVoiceFeedback() {
        // Has three outcomes: it creates the engine when settings are loaded, defers through a
        // reload when they are not, and does nothing if an engine already exists.
        if (mTTS == null && mPreferencesLoaded) {
            mTTS = new TextToSpeech(mContext, SpeakFeedback.this);
            mContext.registerReceiver(mReceiver, new IntentFilter(
                    "android.intent.action.PHONE_STATE"));
        } else if (mTTS == null) {
            mShouldStartAfterLoading = true;
            reloadPreferences();
        }
    }

    /**
     * Besides stopping speech, it resets the distance, time and trigger counters so the next
     * session's reports start from zero; nothing changes when no engine exists.
     */
    public synchronized void cancelSpeaking() {
        if (mTTS != null) {
            mTTS.stop();
            mSpeakingTrainingData = false;
            mPhrasesCount = 0;
            mDistance = 0;
            mLastFeedbackTime = 0;
            mVoiceFBDistanceTrigger = mVoiceFBByDistance * 1000;
        }
    }

    private synchronized void speakTrainingData() {
        // Does nothing while a batch is still marked as speaking, while the phone rings, or when
        // no statistic is selected. Phrases are queued in a fixed order: duration, distance,
        // speed, calories.
        if (mVoiceFeedbackEnabled && mTTSReady && !mSpeakingTrainingData && !mPhoneIsRinging
                && (mSayTrainingDuration || mSayDistance || mSaySpeed || mSayCalories)) {
            mSpeakingTrainingData = true;
            // Called before any counter increment, so focus is requested only when no phrase from
            // an earlier batch is pending.
            dimMusicVolume();
            if (!mPhoneIsRinging) {
                if (mSayTrainingDuration) {
                    mPhrasesCount++;
                    // The three values are used as hours, minutes and seconds in the duration
                    // sentence.
                    int[] time = DateTimeUtils.getFormatTime(DateTimeUtils.getHoursMinSec(
                            mDuration));
                    mSpeechText = MessageFormat.format(
                            getStringCurrLanguage(R.string.WM_TRAINING_TIME_SPEAK),
                            time[0],
                            getStringCurrLanguage(R.string.WM_HOUR_DURATION_SPEAK), time[1],
                            getStringCurrLanguage(R.string.WM_MINUTE_DURATION_SPEAK),
                            time[2],
                            getStringCurrLanguage(R.string.WM_SECOND_DURATION_SPEAK));
                    mTTS.speak(mSpeechText, TextToSpeech.QUEUE_ADD, mStreamHash);
                }
                if (mSayDistance) {
                    mPhrasesCount++;
                    String[] distance;
                    if (mDistanceUnit == 0) { // Metric system
                        // Each number is split into two strings, which are spoken as the whole
                        // part and the fractional part with the localized word for the decimal
                        // point between them.
                        distance = CalculateData.getValuesFormat(mDistance / 1000F);
                        mSpeechText = distance[0]
                                + getStringCurrLanguage(R.string.WM_POINT_SPEAK)
                                + distance[1]
                                + getStringCurrLanguage(R.string.WM_DISTANCE_KM_SPEAK);
                    } else { // Imperial system
                        distance = CalculateData.getValuesFormat(mDistance * Constants.MILES_PER_METER);
                        mSpeechText = distance[0]
                                + getStringCurrLanguage(R.string.WM_POINT_SPEAK)
                                + distance[1]
                                + getStringCurrLanguage(R.string.WM_UNIT_MILES);
                    }
                    mTTS.speak(mSpeechText, TextToSpeech.QUEUE_ADD, mStreamHash);
                }
                if (mSaySpeed) {
                    mPhrasesCount++;
                    // The speed is given in metres per second and is converted to miles per hour
                    // when mDistanceUnit selects miles.
                    String[] speed = CalculateData.getValuesFormat(mCurrentSpeed);
                    String unit;
                    if (mDistanceUnit == 0) { // Metric system
                        unit = getStringCurrLanguage(R.string.WM_UNIT_METERS).toString();
                        mSpeechText = MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_SPEED_SPEAK_METERS_PER_SECOND),
                                speed[0]
                                        + getStringCurrLanguage(R.string.WM_POINT_SPEAK)
                                        + speed[1],
                                unit);
                    } else { // Imperial system
                        // The imperial branch scales the speed by a constant and then by
                        // 0.6213712, the kilometres-to-miles ratio, before formatting.
                        speed = CalculateData.getValuesFormat(mCurrentSpeed * Constants.METER_PER_SECOND_IN_KM_HOUR * 0.6213712F);
                        unit = getStringCurrLanguage(R.string.WM_UNIT_SHORT_MILES).toString();
                        mSpeechText = MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_SPEED_SPEAK_MILES_PER_HOUR),
                                speed[0]
                                        + getStringCurrLanguage(R.string.WM_POINT_SPEAK)
                                        + speed[1],
                                unit);
                    }
                    mTTS.speak(mSpeechText, TextToSpeech.QUEUE_ADD, mStreamHash);
                }
                if (mSayCalories) {
                    mPhrasesCount++;
                    String[] calories = CalculateData.getValuesFormat(mCalories);
                    mSpeechText = calories[0]
                            + getStringCurrLanguage(R.string.WM_POINT_SPEAK)
                            + calories[1]
                            + getStringCurrLanguage(R.string.WM_CALORIES_SPEAK);
                    mTTS.speak(mSpeechText, TextToSpeech.QUEUE_ADD, mStreamHash);
                }
            }
        }
    }

    /**
     * Reads one string in the speech language. It temporarily switches the app resources to
     * mCurrLanguage, then restores the default locale. Both updates replace the whole resource
     * configuration with one that carries only a locale.
     */
    private String getStringCurrLanguage(int value) {
        Locale locale = Locale.getDefault();
        Configuration config = new Configuration();
        config.locale = mCurrLanguage;
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
        String string = (mContext.getString(value));
        config.locale = locale;
        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
        return string;
    }

    /**
     * Requests transient focus that lets other audio keep playing at lower volume. It depends on
     * mAm, which onInit sets.
     */
    public void dimMusicVolume() {
        if (mPhrasesCount < 1) {
            mAm.requestAudioFocus(mAudioFocusChangeListener, STREAM_TYPE,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    /**
     * warning 0, 1 or 2 picks the intensity sentence, and any other value returns without
     * speaking. what 0 means value is a distance in metres; any other value means value is a
     * duration parsed as a long.
     */
    public synchronized void speakTrainingProgramsData(int warning, int what, Object value) {
        int text = 0;
        if (mVoiceFeedbackEnabled && mTTSReady && !mPhoneIsRinging) {
            switch (warning) {
                case 0:
                    text = R.string.WM_LIGHT_TRAINING_SPEAK;
                    break;
                case 1:
                    text = R.string.WM_MODERATE_TRAINING_SPEAK;
                    break;
                case 2:
                    text = R.string.WM_INTENSE_TRAINING_SPEAK;
                    break;
                default:
                    return;

            }
            String message;
            if (what == 0) { // distance target
                float distanceInMeters = Float.parseFloat(value.toString());
                if (mDistanceUnit == 0) { // Meters
                    String[] distance = CalculateData.getValuesFormat(distanceInMeters / 1000F);
                    String unit = getStringCurrLanguage(R.string.WM_UNIT_KILOMETERS);
                    // A zero fractional part is left out, so 3000 metres is spoken as 3 with the
                    // unit and no point.
                    if (Integer.parseInt(distance[1]) == 0) {
                        message = MessageFormat.format(getStringCurrLanguage(text), distance[0],
                                unit);
                    } else {
                        message = MessageFormat.format(getStringCurrLanguage(text),
                                distance[0]
                                        + getStringCurrLanguage(R.string.WM_POINT_SPEAK)
                                        + distance[1], unit);
                    }
                } else { // Miles
                    String[] distance = CalculateData.getValuesFormat(
                            0.6213712F * distanceInMeters / 1000F);
                    String unit = getStringCurrLanguage(R.string.WM_UNIT_MILES);
                    if (Integer.parseInt(distance[1]) == 0) {
                        message = MessageFormat.format(getStringCurrLanguage(text),
                                distance[0], unit);
                    } else if (distance[1].equals("0")) {
                        message = MessageFormat.format(getStringCurrLanguage(text),
                                distance[0], unit);
                    } else {
                        message = MessageFormat.format(getStringCurrLanguage(text),
                                distance[0]
                                        + getStringCurrLanguage(R.string.WM_POINT_SPEAK)
                                        + distance[1],
                                unit);
                    }
                }
            } else { // time target
                int[] time = DateTimeUtils.getFormatTime(DateTimeUtils
                        .getHoursMinSec(Long.valueOf(value.toString())));
                String sMinutes = getStringCurrLanguage(R.string.WM_MINUTES_DURATION_SPEAK);
                // With hours present, the hours go into the sentence and the minutes are appended
                // after it. Otherwise the sentence carries the minutes.
                if (time[0] != 0) {
                    message = MessageFormat.format(getStringCurrLanguage(text),
                            new Object[] {
                                time[0],
                                getStringCurrLanguage(R.string.WM_HOURS_TRAINIG_SPEAK)
                            });
                    message = message.concat(" " + time[1] + sMinutes);
                } else {
                    message = MessageFormat.format(getStringCurrLanguage(text),
                            time[1], sMinutes);
                }
            }
            // Focus is requested before the counter rises, matching speakTrainingData, so the
            // completion of this phrase can release it.
            dimMusicVolume();
            mPhrasesCount++;
            mTTS.speak(message, TextToSpeech.QUEUE_ADD, mStreamHash);
        }
    }

    public void updateSpeechPeriod(int position) {
        if (mContext != null) {
            int[] periodValues = mContext.getResources().getIntArray(R.array.voice_time_array_values);
            // position must be a valid index into the period array.
            int newSpeechPeriod = periodValues[position];
            if (newSpeechPeriod != mFeedbackPeriod) {
                mFeedbackPeriod = newSpeechPeriod;
                // Only a changed period restarts the interval from the current duration;
                // setSpeechPeriod below replaces the period without restarting it.
                mLastFeedbackTime = mDuration;
            }
        }
    }

    public void setSpeechPeriod(int position) {
        if (mContext != null) {
            int[] periodValues = mContext.getResources().getIntArray(R.array.voice_time_array_values);
            int newSpeechPeriod = periodValues[position];
            mFeedbackPeriod = newSpeechPeriod;
        }
    }

    /**
     * Does not recompute mVoiceFBDistanceTrigger. The new step takes effect at the next increment
     * in checkDistanceLimit or at cancelSpeaking.
     */
    public void setVoiceFeedbackByDistance(float mVoiceFeedbackByDistance) {
        this.mVoiceFBByDistance = mVoiceFeedbackByDistance;
    }

    public void setVoiceFeedbackStatus(boolean mVoiceFeedbackStatus) {
        this.mVoiceFeedbackEnabled = mVoiceFeedbackStatus;
    }

    public void setSayDistance(boolean mSayDistance) {
        this.mSayDistance = mSayDistance;
    }

    public void setVoiceLanguage(int voiceLanguage) {
        // Ignored until the engine is ready, so the index read from settings stays in use until
        // then.
        if (mLanguageSpeak != voiceLanguage && mTTSReady) {
            mLanguageSpeak = voiceLanguage;
            mCurrLanguage = new Locale(mLanguageArray[mLanguageSpeak], mCountryArray[mLanguageSpeak]);
            mTTS.setLanguage(mCurrLanguage);
        }
    }

    public void setSaySpeed(boolean mSaySpeed) {
        this.mSaySpeed = mSaySpeed;
    }

    public void setSayCalories(boolean mSayCalories) {
        this.mSayCalories = mSayCalories;

    }

    public void setDistanceUnit(int mDistanceUnit) {
        this.mDistanceUnit = mDistanceUnit;
    }

    public void setSayTrainingDuration(boolean mSayTrainingDuration) {
        this.mSayTrainingDuration = mSayTrainingDuration;
    }

    public void updateTrainingData(float distance, float currSpeed, float calories, long duration) {
        this.mDistance = distance;
        this.mCurrentSpeed = currSpeed;
        this.mCalories = calories;
        this.mDuration = duration;
        // Distance is checked before time. If both fire in one update, the second
        // speakTrainingData call is ignored while the first batch is marked as speaking.
        checkDistanceLimit();
        checkTimeLimit();
    }

    private void checkDistanceLimit() {
        if (mVoiceFBByDistance != 0 && mDistance >= mVoiceFBDistanceTrigger
                && mVoiceFBDistanceTrigger != 0) {
            mVoiceFBDistanceTrigger += mVoiceFBByDistance * 1000;
            speakTrainingData();
        }
    }

    private void checkTimeLimit() {
        // With a period of 300 and a last time of 0, a duration of 300 speaks and moves the last
        // time to 300. The next report comes at 600, and the period and duration use the same
        // unit.
        if (mFeedbackPeriod != -1 && mDuration - mLastFeedbackTime >= mFeedbackPeriod) {
            speakTrainingData();
            mLastFeedbackTime = mDuration;
        }
    }

    public void setVoiceFeedbackDistanceTrigger(float distance) {
        // Unlike the preference step, this distance is not multiplied by 1000. With mDistance at
        // 800 and distance 500, the next report fires at 1300.
        mVoiceFBDistanceTrigger = mDistance + distance;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                mPhoneIsRinging = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // An answered call leaves the ringing flag as it is, so speech stays blocked until
                // the call returns to idle.
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                mPhoneIsRinging = true;
                if (mTTS != null && mTTS.isSpeaking()) {
                    mTTS.stop();
                }
                break;
        }
    }
}

/*
 * Turns workout values pushed in by callers into spoken phrases through an Android TextToSpeech
 * engine. The values are distance, speed, calories, duration and a shadow runner's distance.
 * updateTrainingData and updateGhostTrainingData store the latest values, then test distance, time
 * and ghost triggers. When a trigger is crossed, phrases are built from string resources read in
 * the voice language and queued on the engine. A pending-phrase counter requests ducking audio
 * focus before the first phrase of a batch and releases it when the engine reports the last one
 * finished. A broadcast receiver subscribes the object to call-state changes, and a ringing phone
 * restarts the engine.
 */
package com.velnenor.androidapp.walkmate.tts;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.ProgramSection;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.utils.CalculateData;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.utils.Logger;
import com.velnenor.androidapp.walkmate.utils.Constants;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Extends PhoneStateListener so the same object can be passed to TelephonyManager.listen, and
 * implements OnInitListener so the engine created in startVoiceFeedback reports back through
 * onInit.
 */
public class SpeakFeedback extends PhoneStateListener implements TextToSpeech.OnInitListener {

    /**
     * Indexes into the boolean array from getVUIInformation; the largest index is 3, so that array
     * needs at least four entries.
     */
    public static final int DISTANCE = 1;

    public static final int DURATION = 2;

    public static final int SPEED = 3;

    public static final int CALORIES = 0;

    /**
     * Latest distance in metres, written by both update methods and reset to zero by
     * cancelSpeaking; every phrase and trigger test reads it.
     */
    private float mDistance;

    private float mCurrentSpeed;

    private float mCalories;

    /**
     * Compared with mDistance to get the ahead/behind difference spoken in ghost training.
     */
    private float mGhostDistance;

    /**
     * Training duration in milliseconds, read by checkTimeLimit and spoken by getTimePhrase.
     */
    private long mDuration;

    /**
     * Duration at the last time-triggered feedback; checkTimeLimit speaks again once mDuration has
     * moved a full period past it.
     */
    private long mLastFeedbackTime;

    /**
     * Parameters passed to every speak call: the audio stream and a fixed utterance ID. The ID
     * lets the engine report each completion to mOnUtteranceCompletedListener, which is what
     * lowers mPhrasesCount.
     */
    private HashMap<String, String> mStreamHash;

    public static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private TextToSpeech mTTS;

    /**
     * Next distance in metres at which checkDistanceLimit speaks. loadPreferences sets it to one
     * step, so with a 500 m step the first feedback comes at 500 m, then 1000 m, then 1500 m.
     */
    private float mVoiceFBDistanceTrigger = 0.0f;

    /**
     * Next distance at which checkGhostTrainingData speaks. It holds the ghost preference value
     * multiplied by 1000, as set in startVoiceFeedback and cancelSpeaking.
     */
    private float mVoiceFBGhostTrigger = 0.0f;

    /**
     * Set by onCallStateChanged; while true, every speak path except speakNewLapAdded and
     * speakGhostFinishTraining queues nothing.
     */
    private boolean mPhoneIsRinging = false;

    private AudioManager mAudioManager;

    /**
     * True from the moment a batch is queued until the engine reports any utterance finished;
     * while set, speakTrainingData and the ghost methods start no new batch.
     */
    private volatile boolean mSpeakingTrainingData = false;

    /**
     * True only between a successful onInit and the next stopVoiceFeedback.
     */
    private boolean mTTSReady = false;

    /**
     * Phrases queued and not yet reported finished; dimMusicVolume asks for focus only when it is
     * below one, and focus is given back when it falls below one again.
     */
    private int mPhrasesCount = 0;

    private List<TtsStateListener> mListeners = new LinkedList<TtsStateListener>();

    /**
     * Construction starts the engine at once through loadPreferences; the object cannot speak
     * until onInit later sets mTTSReady.
     */
    public SpeakFeedback(Context context) {
        loadPreferences();
    }

    /**
     * Resets the distance trigger to one step of the preference and rebuilds the speak parameters
     * before starting the engine, so each restart begins the distance count afresh.
     */
    private void loadPreferences() {
        mVoiceFBDistanceTrigger = ApplicationData.getPreferences().getVUIDistanceTrigger();
        mStreamHash = new HashMap<String, String>();
        mStreamHash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(STREAM_TYPE));
        mStreamHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
        startVoiceFeedback();
    }

    /**
     * Shuts the current engine down and creates a new one. startVoiceFeedback sends an existing
     * engine here, and stopVoiceFeedback nulls mTTS first, so the nested startVoiceFeedback call
     * takes the create branch and does not recurse again.
     */
    public synchronized void reloadPreferences() {
        stopVoiceFeedback();
        loadPreferences();
    }

    public synchronized boolean isTtsReady() {
        return mTTSReady;
    }

    /**
     * Called by the engine once it has finished starting. It applies the voice language, fetches
     * the AudioManager, marks the object ready and tells the registered listeners.
     */
    @Override
    public void onInit(int status) {
        // Skips everything if start-up failed or if stopVoiceFeedback already dropped the engine
        // before it reported in.
        if ((status != TextToSpeech.ERROR) && (mTTS != null)) {
            Logger.LOGD("onInit() " + status);
            String ttsLanguage = ApplicationData.getPreferences().getVUILanguage();

            if (ttsLanguage != null) {
                final Locale chosenLocale;
                // The stored language becomes a Locale with one to three parts; for example
                // "en_US" splits into "en" and "US" and gives Locale("en", "US").
                final String[] stringSplited = splitLanguageInParts(ttsLanguage);

                if (stringSplited.length == 3) {
                    chosenLocale = new Locale(stringSplited[0], stringSplited[1], stringSplited[2]);
                } else if (stringSplited.length == 2) {
                    chosenLocale = new Locale(stringSplited[0], stringSplited[1]);
                } else {
                    chosenLocale = new Locale(ttsLanguage);
                }
                // The engine is captured in a local so that the background task sets the language
                // on this engine even if mTTS has been replaced by the time it runs.
                final TextToSpeech tts = mTTS;
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        tts.setLanguage(chosenLocale);
                        return null;
                    }
                }.execute();

            }
            mAudioManager = (AudioManager) ApplicationData.getAppContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            mTTSReady = true;
            // Without this listener mPhrasesCount would never go down, and the audio focus taken
            // for speech would never be released.
            mTTS.setOnUtteranceCompletedListener(mOnUtteranceCompletedListener);
            // Notifying listeners about initialization
            for (TtsStateListener listener : mListeners) {
                listener.onTtsStatusChanged(true);
            }
        }
    }

    /**
     * Creates the engine if none exists. It uses the preferred engine package when that package is
     * among those listed by TtsUtils.getTtsPackages, and the default engine otherwise. It also
     * registers the phone-state receiver and sets the first ghost trigger. If an engine already
     * exists, it is restarted through reloadPreferences instead.
     */
    public void startVoiceFeedback() {
        if (mTTS == null) {
            if (ApplicationData.getPreferences().getVuiPreferredPackage()
                    != null) {
                List<ResolveInfo> resInfo = TtsUtils.getTtsPackages();
                List<String> pkgNames = new ArrayList<String>();

                for (ResolveInfo resolveInfo : resInfo) {
                    String value = resolveInfo.activityInfo.packageName;

                    pkgNames.add(value);
                }
                String preferredPkg = ApplicationData.getPreferences()
                        .getVuiPreferredPackage();

                if (pkgNames.contains(preferredPkg)) {
                    Logger.LOGD("startVoiceFeedback() - true");
                    mTTS = new TextToSpeech(ApplicationData.getAppContext(), this, preferredPkg);
                } else {
                    Logger.LOGD("startVoiceFeedback() - false");
                    mTTS = new TextToSpeech(ApplicationData.getAppContext(), this);
                }
            } else {
                Logger.LOGD("startVoiceFeedback() - false!!");
                mTTS = new TextToSpeech(ApplicationData.getAppContext(), this);
            }
            // The receiver does not track calls itself; on each PHONE_STATE broadcast it
            // subscribes this object to call-state changes, which then arrive in
            // onCallStateChanged.
            ApplicationData.getAppContext().registerReceiver(mReceiver,
                    new IntentFilter("android.intent.action.PHONE_STATE"));
            mVoiceFBGhostTrigger = ApplicationData.getPreferences().getVUIGhostTrigger();
            // The ghost preference is scaled by 1000, so a stored 1 places the first ghost
            // announcement past 1000 m.
            if (mVoiceFBGhostTrigger != 0) {
                mVoiceFBGhostTrigger *= 1000;
            }
        } else {
            reloadPreferences();
        }
    }

    /**
     * Returns null before onInit succeeds or after the engine is stopped; NewApi is suppressed for
     * the getFeatures call.
     */
    @SuppressLint("NewApi")
    public Set<String> getFeatureForLanguage(Locale locale) {
        if (isTtsReady()) {
            return mTTS.getFeatures(locale);
        } else {
            return null;
        }
    }

    /**
     * Tears down in a fixed order. mTTSReady is cleared first so the speak paths stop at once,
     * then queued speech is stopped, and the engine is shut down and dropped. Last, the receiver
     * is unregistered and call-state listening is turned off. The receiver is registered only in
     * the branch of startVoiceFeedback that creates an engine, and it is unregistered only here
     * when an engine exists, so the two stay paired.
     */
    public void stopVoiceFeedback() {
        /*
         * Just checking if mTTS is NULL, if is NULL then tts is free to use.
         */
        if (mTTS != null) {
            Logger.LOGD("stopVoiceFeedback()");
            mTTSReady = false;
            mTTS.stop();
            mTTS.shutdown();
            mTTS = null;
            ApplicationData.getAppContext().unregisterReceiver(mReceiver);
            ((TelephonyManager) ApplicationData.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(this, PhoneStateListener.LISTEN_NONE);
            // Notifying listeners about destroyed state
            for (TtsStateListener listener : mListeners) {
                listener.onTtsStatusChanged(false);
            }
        }
    }

    /**
     * Stops queued speech and puts the counters and triggers back to their starting state, so
     * feedback for a new session starts from zero distance. The time baseline is set back to zero
     * as well. mDuration is left as it is.
     */
    public synchronized void cancelSpeaking() {
        if (mTTS != null) {
            mTTS.stop();
            mSpeakingTrainingData = false;
            mPhrasesCount = 0;
            mDistance = 0.0f;
            mLastFeedbackTime = 0;
            mVoiceFBDistanceTrigger = ApplicationData.getPreferences().getVUIDistanceTrigger();
            mVoiceFBGhostTrigger = ApplicationData.getPreferences().getVUIGhostTrigger();
            if (mVoiceFBGhostTrigger != 0) {
                mVoiceFBGhostTrigger *= 1000;
            }
        }
    }

    /**
     * Speaks the training data selected in the voice feedback preferences
     */
    public synchronized void speakTrainingData() {

        // The same flags are read again below: the outer test avoids touching preferences when
        // speech is impossible, and the inner one also needs the voice feedback switch on, a
        // non-empty language and no batch in flight.
        if (mTTSReady && !mPhoneIsRinging) {
            boolean vuiEnable = ApplicationData.getPreferences().getVUIStatus();
            boolean languageOK = !TextUtils.isEmpty(ApplicationData.getPreferences()
                    .getVUILanguage());
            if (vuiEnable && languageOK && isTtsReady() && !mSpeakingTrainingData) {
                mSpeakingTrainingData = true;
                // Takes ducking focus only if no phrase is already pending, so a whole batch
                // shares one focus request.
                dimMusicVolume();
                boolean[] information = ApplicationData.getPreferences().getVUIInformation();
                // Recorded so that a batch with every information flag off can be detected after
                // the queueing below.
                int queuedBefore = mPhrasesCount;

                if (!mPhoneIsRinging) {
                    // Phrases are queued as duration, distance, speed, then calories. This order
                    // differs from the index values, which put calories at 0.
                    if (information[DURATION]) {
                        mPhrasesCount += 1;
                        mTTS.speak(getTimePhrase(mDuration), TextToSpeech.QUEUE_ADD, mStreamHash);
                    }
                    if (information[DISTANCE]) {
                        mPhrasesCount += 1;
                        mTTS.speak(getDistancePhrase(mDistance), TextToSpeech.QUEUE_ADD,
                                mStreamHash);
                    }
                    if (information[SPEED]) {
                        mPhrasesCount += 1;
                        mTTS.speak(getSpeedPhrase(), TextToSpeech.QUEUE_ADD, mStreamHash);
                    }
                    if (information[CALORIES]) {
                        mPhrasesCount += 1;
                        mTTS.speak(getCaloriesPhrase(), TextToSpeech.QUEUE_ADD, mStreamHash);
                    }
                }
                // Nothing was queued, so no completion will arrive to clear the flag. Focus is
                // also handed back here when no other phrase is pending. For example, with all
                // four flags off and the count at 0, the focus just requested at dimMusicVolume is
                // released at once.
                if (mPhrasesCount == queuedBefore) {
                    mSpeakingTrainingData = false;
                    if (mPhrasesCount < 1) {
                        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    }
                }
            }
        }
    }

    /**
     * Get time phrase given time in milliseconds
     * @param time Time in milliseconds
     * @return Phrase with time ready to speak
     */
    private String getTimePhrase(long time) {
        int[] auxTime = DateTimeUtils.getFormatTime(DateTimeUtils.getHoursMinSec(time));
        boolean hours = (auxTime[0] != 0);
        boolean minutes = (auxTime[1] != 0);
        boolean seconds = (auxTime[2] != 0);

        // The singular word is used only for exactly 1; zero and every other value take the plural
        // resource.
        String valueHour = getStringCurrLanguage(
                auxTime[0] == 1 ? R.string.WM_HOUR_DURATION_SPEAK
                        : R.string.WM_HOURS_DURATION_SPEAK);
        String valueMinutes = getStringCurrLanguage(
                auxTime[1] == 1 ? R.string.WM_MINUTE_DURATION_SPEAK
                        : R.string.WM_MINUTES_DURATION_SPEAK);
        String valueSeconds = getStringCurrLanguage(
                auxTime[2] == 1 ? R.string.WM_SECOND_DURATION_SPEAK
                        : R.string.WM_SECONDS_DURATION_SPEAK);

        // The test order matters: seconds alone is caught first, then minutes without hours. Only
        // cases with hours, or with nothing at all, reach the final branch.
        if ((!hours && !minutes) && seconds) {
            /*
             * It is not necessary to use the other options if is present only one time unit
             */
            return MessageFormat.format(getStringCurrLanguage(R.string.WM_SPEAK_VALUE_UNIT),
                    auxTime[2], valueSeconds);
        } else if ((!hours) && (minutes)) {
            /*
             * It is not necessary to use the other options if are not present hours
             */
            return seconds ?
                    MessageFormat.format(
                            getStringCurrLanguage(R.string.WM_INTEGER_AND_DECIMAL_SPEAK),
                            auxTime[1], valueMinutes, auxTime[2], valueSeconds)
                    :
                    MessageFormat.format(getStringCurrLanguage(R.string.WM_SPEAK_VALUE_UNIT),
                            auxTime[1], valueMinutes);
        } else {
            /*
             * If it reaches this part is where does not have a set in which one that the time units are present
             */
            if (!hours || !minutes) {
                /*
                 * If is missing hours or minutes then there must be a number and time unit
                 */
                return hours && seconds ?
                        MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_INTEGER_AND_DECIMAL_SPEAK),
                                auxTime[0], valueHour, auxTime[2], valueSeconds)
                        :
                        MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_SPEAK_VALUE_UNIT), auxTime[0],
                                valueHour);
            } else {
                // has hours and minutes
                return (hours && minutes && seconds) ?
                        MessageFormat.format(getStringCurrLanguage(R.string.WM_TRAINING_TIME_SPEAK),
                                auxTime[0], valueHour, auxTime[1], valueMinutes, auxTime[2],
                                valueSeconds)
                        :
                        MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_INTEGER_AND_DECIMAL_SPEAK),
                                auxTime[0], valueHour, auxTime[1], valueMinutes);
            }
        }
    }

    /**
     * Get a distance phrase given a distance
     * @param distance Distance to be translated to a phrase
     * @return Distance phrase, which can be send to text to speech engine
     */
    private String getDistancePhrase(float distance) {
        // Builds the number from the text CalculateData formats in the voice locale. That text is
        // split at the same locale's decimal separator, and the separator is replaced with the
        // spoken word for it.
        Locale ttsLocale = new Locale(ApplicationData.getPreferences().getVUILanguage());
        String decimalSymbol = CalculateData.getDecimalSeparator(ttsLocale);
        String decimalSeparatorVoice = getStringCurrLanguage(R.string.WM_DECIMAL_SEPARATOR_SPEAK);
        String formattedDistance = CalculateData.getFormattedDistance(distance, true, ttsLocale,
                false).trim();
        String[] values = formattedDistance.split(Pattern.quote(decimalSymbol));
        boolean integerPlural;
        boolean decimalPlural = false;
        String unit;
        // A negative ghost difference is spoken as its magnitude; callers choose the behind or
        // ahead wording themselves.
        if (values.length > 1) {
            // Stripping every non-digit also removes the minus sign.
            values[0] = values[0].replaceAll("[^\\d]", "").trim();
            values[1] = values[1].replaceAll("[^\\d]", "").trim();
            StringBuilder builder1 = new StringBuilder();
            // parseInt drops leading zeros from the whole part, while the fraction is kept as
            // text. If the formatted text were "1.05 km" with "." as separator, the parts become
            // "1" and "05" and the phrase is "1 <decimal word> 05". A fraction that parses to zero
            // is left out altogether.
            builder1.append(Integer.parseInt(values[0]));
            if (Integer.parseInt(values[1]) != 0) {
                builder1.append(" ");
                builder1.append(decimalSeparatorVoice);
                builder1.append(" ");
                builder1.append(values[1]);
            }
            formattedDistance = builder1.toString();

            // A value is plural unless the part equals exactly 1, and a fraction of 0 also counts
            // as plural. So 1 with fraction 0 takes the plural unit, while 1 with fraction 1 takes
            // the singular.
            integerPlural = Integer.parseInt(values[0]) != 1;
            decimalPlural = Integer.parseInt(values[1]) != 1;
        } else {
            NumberFormat num = NumberFormat.getInstance();
            // With no separator, leading non-digits such as a minus sign are removed. Plurality is
            // then decided by comparing the remaining digits with 1 formatted by NumberFormat in
            // the device default locale.
            formattedDistance = formattedDistance.replaceFirst("^\\D+", "");

            String auxiliar = formattedDistance.replaceAll("[^\\d]", "");
            integerPlural = !auxiliar.equals(num.format(1));
        }

        // Unit 0 selects metric. Kilometres are chosen whenever the signed distance is at least
        // 1000, whatever the plural flags; below that the flags pick metre or metres. For imperial
        // units only the flags decide between mile and miles.
        if (ApplicationData.getPreferences().getDistanceUnit() == 0) {
            if (distance >= 1000.0f) {
                unit = getStringCurrLanguage(R.string.WM_DISTANCE_KILOMETERS_SPEAK);
            } else {
                if (integerPlural || decimalPlural) {
                    unit = getStringCurrLanguage(R.string.WM_DISTANCE_METERS_SPEAK);
                } else {
                    unit = getStringCurrLanguage(R.string.WM_DISTANCE_METER_SPEAK);
                }
            }
        } else {
            if (integerPlural || decimalPlural) {
                unit = getStringCurrLanguage(R.string.WM_DISTANCE_MILES_SPEAK);
            } else {
                unit = getStringCurrLanguage(R.string.WM_DISTANCE_MILE_SPEAK);
            }
        }
        return MessageFormat.format(getStringCurrLanguage(R.string.WM_TXT_VALUE_UNIT),
                formattedDistance, unit);
    }

    /**
     * Get a spoken speed phrase
     * @return Phrase for speed
     */
    private String getSpeedPhrase() {
        // The speed unit word is always the plural form here, whatever the value.
        Locale ttsLocale = new Locale(ApplicationData.getPreferences().getVUILanguage());
        String value = CalculateData.getFormattedSpeed(mCurrentSpeed, ttsLocale, true);
        String unit;

        if (ApplicationData.getPreferences().getDistanceUnit() == 0) {
            unit = getStringCurrLanguage(R.string.WM_SPEED_SPEAK_KILOMETERS_PER_HOUR_SPEAK);
        } else {
            unit = getStringCurrLanguage(R.string.WM_SPEED_SPEAK_MILES_PER_HOUR);
        }
        return MessageFormat.format(getStringCurrLanguage(R.string.WM_SPEAK_VALUE_UNIT), value,
                unit);
    }

    /**
     * Get calories speakable phrase
     * @return Phrase for calories
     */
    private String getCaloriesPhrase() {
        Locale ttsLocale = new Locale(ApplicationData.getPreferences().getVUILanguage());
        String decimalSymbol = CalculateData.getDecimalSeparator(ttsLocale);
        String decimalSeparatorVoice = getStringCurrLanguage(R.string.WM_DECIMAL_SEPARATOR_SPEAK);
        // Uses the same split-and-rejoin approach as getDistancePhrase; without a separator,
        // plurality comes from parsing the digits-only text as a float.
        String formattedCalories = CalculateData.getFormattedCalories(mCalories, true, ttsLocale)
                .trim();
        String[] values = formattedCalories.split(Pattern.quote(decimalSymbol));
        boolean integerPlural;
        boolean decimalPlural = false;
        String unitWord;
        Logger.LOGD(formattedCalories);
        if (values.length > 1) {
            values[0] = values[0].replaceAll("[^\\d]", "").trim();
            values[1] = values[1].replaceAll("[^\\d]", "").trim();
            StringBuilder builder1 = new StringBuilder();
            builder1.append(Integer.parseInt(values[0]));
            if (Integer.parseInt(values[1]) != 0) {
                builder1.append(" ");
                builder1.append(decimalSeparatorVoice);
                builder1.append(" ");
                builder1.append(values[1]);
            }
            formattedCalories = builder1.toString();
            integerPlural = Integer.parseInt(values[0]) != 1;
            decimalPlural = Integer.parseInt(values[1]) != 1;
        } else {
            integerPlural = Float.parseFloat(formattedCalories.replaceAll("[^\\d]", "")) != 1;
        }

        // At 1000 or more the kilocalorie words are used, else the calorie words; in both cases
        // the plural flags choose between singular and plural.
        if (mCalories >= 1000.0f) {
            if (integerPlural || decimalPlural) {
                unitWord = getStringCurrLanguage(R.string.WM_KILOCALORIES_SPEAK);
            } else {
                unitWord = getStringCurrLanguage(R.string.WM_KILOCALORIE_SPEAK);
            }
        } else {
            if (integerPlural || decimalPlural) {
                unitWord = getStringCurrLanguage(R.string.WM_CALORIES_SPEAK);
            } else {
                unitWord = getStringCurrLanguage(R.string.WM_CALORIE_SPEAK);
            }
        }
        return MessageFormat.format(getStringCurrLanguage(R.string.WM_TXT_VALUE_UNIT),
                formattedCalories, unitWord);
    }

    /**
     * Speaks a closing comparison with the shadow runner. Unlike speakGhostTrainingData, it
     * neither counts the phrase nor requests audio focus, and it does not mark a batch as in
     * flight.
     */
    public void speakGhostFinishTraining() {
        if (ApplicationData.getPreferences().getVUIShadowStatus()
                && mTTSReady && !mSpeakingTrainingData) {
            String phrase;
            // A positive difference means the user is ahead; getDistancePhrase speaks only the
            // magnitude, so the sign survives only in the choice of template.
            float diffDistance = mDistance - mGhostDistance;
            String subPhrase = getDistancePhrase(diffDistance);

            if (diffDistance < 0.0f) {
                subPhrase = MessageFormat.format(
                        getStringCurrLanguage(R.string.WM_GHOST_FINISHED_SPEAK_SLOWER), subPhrase);
            } else if (diffDistance == 0.0f) {
                subPhrase = getStringCurrLanguage(R.string.WM_GHOST_SAME_SPEAK_DISTANCE);
            } else {
                subPhrase = MessageFormat.format(
                        getStringCurrLanguage(R.string.WM_GHOST_FINISHED_SPEAK_FASTER), subPhrase);
            }

            phrase = MessageFormat.format(
                    getStringCurrLanguage(R.string.WM_SPEAK_FINISH_GHOST_TRAINING), subPhrase);
            mTTS.speak(phrase, TextToSpeech.QUEUE_ADD, mStreamHash);
        }
    }

    /**
     * Speaks Ghost training information
     */
    private synchronized void speakGhostTrainingData() {
        // Speaks one ahead/behind/same phrase; it is reached from checkGhostTrainingData, whose
        // trigger has already been advanced by the time this runs.
        if (ApplicationData.getPreferences().getVUIShadowStatus()
                && mTTSReady && !mSpeakingTrainingData) {
            String phrase;
            mSpeakingTrainingData = true;
            dimMusicVolume();

            if (!mPhoneIsRinging) {
                mPhrasesCount += 1;
                float diffDistance = mDistance - mGhostDistance;
                String subPhrase = getDistancePhrase(diffDistance);

                if (diffDistance < 0.0f) {
                    phrase = MessageFormat.format(
                            getStringCurrLanguage(R.string.WM_GHOST_DISTANCE_SPEAK_BEHIND),
                            subPhrase);
                } else if (diffDistance == 0.0f) {
                    phrase = getStringCurrLanguage(R.string.WM_GHOST_SAME_SPEAK_DISTANCE);
                } else {
                    phrase = MessageFormat.format(
                            getStringCurrLanguage(R.string.WM_GHOST_DISTANCE_SPEAK_FASTER),
                            subPhrase);
                }
                mTTS.speak(phrase, TextToSpeech.QUEUE_ADD, mStreamHash);
            } else {
                mSpeakingTrainingData = false;
                if (mPhrasesCount < 1) {
                    mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                }
            }
        }
    }

    /**
     * Return a string in other language
     * @param value String Resource value
     * @return String in selected language
     */
    private String getStringCurrLanguage(int value) {
        // Reads a string resource in the voice language by briefly switching the shared Resources
        // configuration to that locale. The configuration is then set back to the default locale
        // captured at the start. If the voice-language lookup throws NotFoundException, the string
        // is read again in the default locale; that second lookup is not guarded.
        String ret = null;
        Locale originalLocale = Locale.getDefault();
        Resources res = ApplicationData.getAppContext().getResources();
        Configuration config = res.getConfiguration();
        String language = ApplicationData.getPreferences().getVUILanguage();
        Locale selLaguaje = getLocaleFromString(language);
        config.locale = selLaguaje;
        res.updateConfiguration(config, res.getDisplayMetrics());
        try {
            ret = res.getString(value);
        } catch (Resources.NotFoundException ex) {
            ret = null;
        }
        config.locale = originalLocale;
        res.updateConfiguration(config, res.getDisplayMetrics());
        if (ret == null) {
            ret = res.getString(value);
        }
        return ret;
    }

    /**
     * Requests transient focus that lets other audio keep playing at lower volume, only when no
     * phrase is pending. Callers reach this only after checking mTTSReady, which onInit sets after
     * mAudioManager is assigned.
     */
    public void dimMusicVolume() {
        if (mPhrasesCount < 1) {
            mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    /**
     * Checks only that an engine exists, not readiness or a ringing phone, and the phrase is
     * neither counted nor preceded by a focus request.
     */
    public void speakNewLapAdded() {
        if (mTTS != null) {
            mTTS.speak(getStringCurrLanguage(R.string.WM_TOAST_NEW_SECTION_ADDED),
                    TextToSpeech.QUEUE_ADD,
                    mStreamHash);
        }
    }

    /**
     * Speaks Train Program section information
     * @param typeSection If 0 is a Distance section else is a Time section
     * @param program Program Section information
     * @param indexSection Zero-based section index
     */
    public synchronized void speakTrainingProgramsData(int typeSection, Object program,
            int indexSection) {
        // The Object argument must be a ProgramSection; the index is turned from zero-based to
        // one-based for speaking.
        ProgramSection section = (ProgramSection) program;
        indexSection = indexSection + 1;
        if (ApplicationData.getPreferences().getVUIStatus() && mTTSReady) {
            int distUnit = ApplicationData.getPreferences().getDistanceUnit();

            if (!mPhoneIsRinging) {
                // The pace is converted with Constants.METER_PER_SECOND_IN_KM_HOUR and truncated
                // toward zero, so anything below one whole unit becomes 0 and selects the template
                // without a pace. The same conversion is used whichever distance unit is set; only
                // the unit word changes.
                int pace = (int) (section.getPace() * Constants.METER_PER_SECOND_IN_KM_HOUR);
                String unit;
                if (distUnit == 0) {
                    unit = (pace == 1) ? getStringCurrLanguage(R.string.WM_SPEED_SPEAK_KILOMETER_PER_HOUR_SPEAK)
                            : getStringCurrLanguage(R.string.WM_SPEED_SPEAK_KILOMETERS_PER_HOUR_SPEAK);
                } else {
                    unit = (pace == 1) ? getStringCurrLanguage(R.string.WM_SPEED_SPEAK_MILE_PER_HOUR_SPEAK)
                            : getStringCurrLanguage(R.string.WM_SPEED_SPEAK_MILES_PER_HOUR);
                }
                String speedPhrase = MessageFormat.format(
                        getStringCurrLanguage(R.string.WM_TXT_VALUE_UNIT), pace, unit);
                String type;
                String phrase;
                String valuePhrase;
                if (typeSection == 0) {
                    type = getStringCurrLanguage(R.string.WM_SECTION_DISTANCE_SPEAK);
                    float value = section.getTargetDistance();
                    valuePhrase = getDistancePhrase(value);
                    if (pace == 0) {
                        phrase = MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_SECTION_SPEAK_NO_PACE_00),
                                indexSection, type, valuePhrase);
                    } else {
                        phrase = MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_SECTION_SPEAK_00), indexSection,
                                type, speedPhrase, valuePhrase);
                    }
                } else {
                    type = getStringCurrLanguage(R.string.WM_SECTION_TIME_SPEAK);
                    valuePhrase = getTimePhrase(section.getTargetTime());
                    if (pace == 0) {
                        phrase = MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_SECTION_SPEAK_NO_PACE_00),
                                indexSection, type, valuePhrase);
                    } else {
                        phrase = MessageFormat.format(
                                getStringCurrLanguage(R.string.WM_SECTION_SPEAK_00), indexSection,
                                type, speedPhrase, valuePhrase);
                    }
                }
                // Focus is requested before the count goes up, so the request happens only when
                // this is the first pending phrase.
                dimMusicVolume();
                mPhrasesCount++;
                mTTS.speak(phrase, TextToSpeech.QUEUE_ADD, mStreamHash);
            }
        }
    }

    /**
     * Speaks the target of a training interval of the SmartWatch training service. warning 0, 1
     * or 2 picks light, moderate or intense, and any other value speaks nothing. what 0 means
     * value is a distance in metres; anything else means a duration for DateTimeUtils.
     */
    public synchronized void speakTrainingProgramsData(int warning, int what, Object value) {
        int text;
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
        if (ApplicationData.getPreferences().getVUIStatus() && mTTSReady && !mPhoneIsRinging) {
            String message;
            if (what == 0) { // distance target, in kilometres or miles
                boolean miles = ApplicationData.getPreferences().getDistanceUnit() != 0;
                // The target is parsed from value.toString(), so a boxed number or a numeric
                // string both work.
                float distanceInMeters = Float.parseFloat(value.toString());
                // Metres become kilometres by dividing by 1000, or miles by also multiplying by
                // 0.6213712; for example 5000 m gives 5 km or about 3.107 miles.
                String[] distance = CalculateData.getValuesFormat(
                        (miles ? 0.6213712F : 1F) * distanceInMeters / 1000F);
                String unit = getStringCurrLanguage(
                        miles ? R.string.WM_UNIT_MILES : R.string.WM_UNIT_KILOMETERS);
                // A zero fraction is left out of the spoken text.
                message = MessageFormat.format(getStringCurrLanguage(text),
                        Integer.parseInt(distance[1]) == 0 ? distance[0] : distance[0]
                                + getStringCurrLanguage(R.string.WM_POINT_SPEAK) + distance[1],
                        unit);
            } else { // time target
                // Only hours and minutes are spoken; seconds are dropped. With hours present, " "
                // plus the minute count plus the minutes word is appended after the template, with
                // no space added between the count and the word.
                int[] time = DateTimeUtils.getFormatTime(DateTimeUtils
                        .getHoursMinSec(Long.valueOf(value.toString())));
                String sMinutes = getStringCurrLanguage(R.string.WM_MINUTES_DURATION_SPEAK);
                if (time[0] != 0) {
                    message = MessageFormat.format(getStringCurrLanguage(text), time[0],
                            getStringCurrLanguage(R.string.WM_HOURS_TRAINIG_SPEAK));
                    message = message.concat(" " + time[1] + sMinutes);
                } else {
                    message = MessageFormat.format(getStringCurrLanguage(text), time[1],
                            sMinutes);
                }
            }
            dimMusicVolume();
            mPhrasesCount++;
            mTTS.speak(message, TextToSpeech.QUEUE_ADD, mStreamHash);
        }
    }

    /*
     * The setters below serve the settings screen, which saves each voice setting to the
     * preferences and then hands it here. This class reads those settings from the preferences
     * each time it speaks, so only the language, which the engine takes when it starts, has to
     * be applied again.
     */

    public void setSpeechPeriod(int position) {
    }

    /**
     * Applies the language stored in the preferences to the running engine; before onInit it does
     * nothing, since onInit applies the language anyway.
     */
    public void setVoiceLanguage(int voiceLanguage) {
        if (mTTSReady) {
            mTTS.setLanguage(getLocaleFromString(ApplicationData.getPreferences().getVUILanguage()));
        }
    }

    public void setSayCalories(boolean sayCalories) {
    }

    public void setSayDistance(boolean sayDistance) {
    }

    public void setSayTrainingDuration(boolean sayTrainingDuration) {
    }

    public void setSaySpeed(boolean saySpeed) {
    }

    public void setVoiceFeedbackStatus(boolean voiceFeedbackStatus) {
    }

    public void setDistanceUnit(int distanceUnit) {
    }

    public void setVoiceFeedbackByDistance(float voiceFeedbackByDistance) {
    }

    /**
     * Whenever updated the shadow runner distance then this function is called
     * @param distance Runner Distance
     * @param ghostDistance Shadow runner distance
     * @param currSpeed Current speed
     * @param ghostSpeed Shadow runner speed
     */
    public void updateGhostTrainingData(float distance, float ghostDistance, float currSpeed,
            float ghostSpeed) {
        mDistance = distance;
        mGhostDistance = ghostDistance;
        mCurrentSpeed = currSpeed;
        checkGhostTrainingData();
    }

    /**
     * Whenever updated any value on training then this function is called
     * @param distance Distance covered in meters
     * @param currSpeed Current speed
     * @param calories Burned calories
     * @param duration Training duration time in milliseconds
     */
    public void updateTrainingData(float distance, float currSpeed, float calories, long duration) {
        mDistance = distance;
        mCurrentSpeed = currSpeed;
        mCalories = calories;
        mDuration = duration;
        checkDistanceLimit();
        checkTimeLimit();
    }

    /**
     * The preference is read twice: once raw, to test for zero, and once scaled by 1000 as the
     * step. A zero preference makes every update try to speak, limited only by the in-flight batch
     * flag. Otherwise, with a stored 1, passing 1000 m moves the trigger to 2000 m. The trigger
     * moves even when speakGhostTrainingData then speaks nothing.
     */
    private void checkGhostTrainingData() {
        float valueGhostTrigger = ApplicationData.getPreferences().getVUIGhostTrigger();
        float nextGhostTrigger = ApplicationData.getPreferences().getVUIGhostTrigger();
        if (nextGhostTrigger != 0) {
            nextGhostTrigger *= 1000;
        }
        if (valueGhostTrigger != 0) {
            if (mDistance > mVoiceFBGhostTrigger) {
                mVoiceFBGhostTrigger += nextGhostTrigger;
                speakGhostTrainingData();
            }
        } else if (valueGhostTrigger == 0) {
            speakGhostTrainingData();
        }
    }

    /**
     * Determine when need to call speak with training information
     */
    private void checkDistanceLimit() {
        float distanceToTrigger = ApplicationData.getPreferences().getVUIDistanceTrigger();
        if (distanceToTrigger != 0) {
            if (mDistance >= mVoiceFBDistanceTrigger) {
                mVoiceFBDistanceTrigger += distanceToTrigger;
                speakTrainingData();
            }
        }
    }

    private void checkTimeLimit() {
        // The time preference is an index into the voice_time_array_values resource array; an
        // entry of -1 turns time feedback off. Otherwise the entry is compared with milliseconds
        // of duration.
        int timeIndex = ApplicationData.getPreferences().getVUITimeTrigger();
        int timeFeedback = ApplicationData.getAppContext().getResources()
                .getIntArray(R.array.voice_time_array_values)[timeIndex];
        if (timeFeedback != -1) {
            /*
             * Because if duration - mLastFeedbackTime is equals o greater than timeFeedback then
             * the time is soon to speak
             */
            if ((mDuration - mLastFeedbackTime) >= timeFeedback) {
                speakTrainingData();
                mLastFeedbackTime = mDuration;
            }
        }
    }

    /**
     * Set next distance to trigger voice feedback
     */
    public void setVoiceFeedbackDistanceTrigger(float limitInMeters) {
        mVoiceFBDistanceTrigger = mDistance + limitInMeters;
    }

    /**
     * Callback function when the telephone state is changed
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                mPhoneIsRinging = true;
                reloadPreferences();
                Logger.LOGD("CALL_STATE_RINGING " + mPhoneIsRinging);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                mPhoneIsRinging = false;
                Logger.LOGD("CALL_STATE_IDLE " + mPhoneIsRinging);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // A call is dialing, active or on hold
                mPhoneIsRinging = false;
                Logger.LOGD("CALL_STATE_OFFHOOK " + mPhoneIsRinging);
                break;
            default:
                Logger.LOGW(getClass().getName(), "Invalid State");
        }
    }

    /**
     * Counts the parts of locale.toString() with splitLanguageInParts. A two-part locale is
     * accepted only if the engine reports LANG_COUNTRY_AVAILABLE, and a three-part one only if it
     * reports LANG_COUNTRY_VAR_AVAILABLE. Language-only locales and an engine answer of
     * LANG_AVAILABLE give false, as do a null locale, no engine, or an IllegalArgumentException.
     */
    public boolean isLanguageAvailable(Locale locale) {
        boolean available = false;
        if (locale != null) {
            String[] languageParts = splitLanguageInParts(locale.toString());
            boolean countryAvailable = languageParts.length >= 2;
            boolean languageCompletelyAvailable = languageParts.length == 3;
            try {
                int locAvlbl;
                if (mTTS != null) {
                    locAvlbl = mTTS.isLanguageAvailable(locale);
                    switch (locAvlbl) {
                        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                            available = countryAvailable
                                    && !languageCompletelyAvailable;
                            break;
                        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                            available = languageCompletelyAvailable
                                    && countryAvailable;
                            break;
                        default:
                            break;
                    }
                }
            } catch (IllegalArgumentException e) {
                /* If the current TTS doesn't support the language */
                available = false;
            }
        }
        return available;
    }

    /**
     * Splits on "_" and "-" separately: "en_US" gives ["en", "US"], and "en" gives ["en"].
     * "en_US_POSIX" has three underscore parts, so it is not seen as having a country and gives
     * ["en"]. "de_DE-x" gives ["de", "DE-x", "x"], because the second part keeps the hyphen. A
     * null string gives null.
     */
    public static String[] splitLanguageInParts(String language) {
        String[] values = null;
        if (language != null) {
            String[] value1 = language.split("_");
            boolean hasCountry = value1.length == 2;
            String[] value2 = language.toString().split("-");
            boolean hasFullDefinition = value2.length == 2;
            if (hasCountry && hasFullDefinition) {
                values = new String[] {value1[0], value1[1], value2[1]};
            } else if (hasCountry) {
                values = new String[] {value1[0], value1[1]};
            } else {
                values = new String[] {value1[0]};
            }
        }
        return values;
    }

    /**
     * Keeps the order of the input array and drops any locale that isLanguageAvailable rejects.
     */
    public List<Locale> getSupportedLanguages(Locale[] locales) {
        List<Locale> ttsLocaleArray = new ArrayList<Locale>();
        for (Locale locale : locales) {
            if (isLanguageAvailable(locale)) {
                ttsLocaleArray.add(locale);
            }
        }
        return ttsLocaleArray;
    }

    /**
     * Names are shown in the device default locale; a null entry becomes an empty string, so
     * positions still match the input list. A null list gives an empty list.
     */
    public List<String> getLanguagesDisplayName(List<Locale> language) {
        List<String> languagesNames = new ArrayList<String>();
        if (language != null) {
            for (Locale locale : language) {
                if (locale != null) {
                    languagesNames.add(locale.getDisplayName(Locale.getDefault()));
                } else {
                    languagesNames.add("");
                }
            }
        }
        return languagesNames;
    }

    /**
     * Builds a Locale from one to three parts exactly as onInit does; for example "en_US" becomes
     * Locale("en", "US"). A null string gives null.
     */
    public static Locale getLocaleFromString(String localeString) {
        Locale locale = null;

        if (localeString != null) {
            String[] aux = splitLanguageInParts(localeString.toString());

            if (aux.length == 3) {
                locale = new Locale(aux[0], aux[1], aux[2]);
            } else if (aux.length == 2) {
                locale = new Locale(aux[0], aux[1]);
            } else {
                locale = new Locale(aux[0]);
            }
        }
        return locale;
    }

    /**
     * Listeners added here are called with true after a successful onInit and with false on each
     * stopVoiceFeedback, including the stop inside every reloadPreferences.
     */
    public synchronized void addListener(TtsStateListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(TtsStateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /* Broadcast to receive changes in phone status */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager phone = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phone.listen(SpeakFeedback.this, PhoneStateListener.LISTEN_CALL_STATE);
        }
    };

    /**
     * Releases the audio focus only when there are no more pending phrases to speak.
     */
    private TextToSpeech.OnUtteranceCompletedListener mOnUtteranceCompletedListener =
            new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String uttId) {
                    synchronized (SpeakFeedback.this) {
                        // Any completion clears the batch flag, so a new batch may be queued while
                        // phrases from the previous one are still waiting to be spoken.
                        mSpeakingTrainingData = false;
                        mPhrasesCount -= 1;
                        if (mAudioManager != null && (mPhrasesCount < 1)) {
                            // Setting the count to zero keeps it from going negative when phrases
                            // that were never counted finish. Those are the lap and finishing
                            // phrases.
                            mPhrasesCount = 0;
                            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                        }
                    }
                }
            };

    /**
     * Empty listener used when requesting and abandoning the audio focus.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                }
            };
}

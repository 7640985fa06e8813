package jp.co.valvilio.reward.rewardsdk.api.activity;

import lifecycle.RewardLifecycleManager;

import android.app.Activity;

/**
 * Static pass-through to the RewardLifecycleManager singleton; this class holds no state of its
 * own.
 */
public class RakutenRewardLifecycle {


    /**
     * Default constructor.
     */
    public RakutenRewardLifecycle() {
    }

    /**
     * <p>Initialize SDK UI Components.</p>
     * <p>Please call this in onCreate of your activity or fragment which is a parent of the SDK
     * UI Component to be used.</p>
     *
     * @param parentActivity Parent activity of the SDK UI Component.
     */
    public static void onCreate(Activity parentActivity) {
        // Forwards the activity unchanged, so the caller's lifecycle order is the order the
        // manager sees.
        RewardLifecycleManager.getInstance().onCreate(parentActivity);
    }

    /**
     * Please call this in onDestroy of your activity.
     */
    public static void onDestroy() {
        // Takes no activity, unlike the other calls here.
        RewardLifecycleManager.getInstance().onDestroy();
    }

    /**
     * <p>Please call this in onPause of your activity.</p>
     * <p>Usage:
     *
     * <pre>{@code
     * RakutenRewardLifecycle.onPause(this);
     * }</pre>
     * </p>
     *
     * @param pausedActivity Activity which is paused/resign from foreground.
     */
    public static void onPause(Activity pausedActivity) {
        RewardLifecycleManager.getInstance().onPause(pausedActivity);
    }

    /**
     * <p>Please call this in onResume of your activity.</p>
     *
     * @param activity Parent activity of the SDK UI Component.
     */
    public static void onResume(Activity activity) {
        RewardLifecycleManager.getInstance().onResume(activity);
    }

    /**
     * <p>Initialize SDK UI Components. </p>
     * <p>Usage:
     *
     * <pre>{@code
     * public class MainActivity extends AppCompatActivity
     *  {
     *      @Override
     *      void onStart() {
     *          super.onStart();
     *          RakutenRewardLifecycle.onSDKInitialize(this);
     *      }
     *  }
     * }</pre>
     * </p>
     *
     * @param activity Parent activity of the SDK UI Component.
     */
    public static void onSDKInitialize(Activity activity) {
        RewardLifecycleManager.getInstance().onSDKInitialize(activity);
    }

    /**
     * <p>Start SDK functionalities.</p>
     * <p>
     * Please call this in onStart of your activity or fragment.
     * </p>
     * <p>Usage:
     *
     * <pre>{@code
     * public class MainActivity extends AppCompatActivity
     *  {
     *      @Override
     *      void onStart() {
     *          super.onStart();
     *          RakutenRewardLifecycle.onSDKStarts(this);
     *      }
     *  }
     * }</pre>
     * </p>
     *
     * @param parentActivity Parent activity where the method was called.
     */
    public static void onSDKStarts(Activity parentActivity) {
        // Separate from onSDKInitialize and onStart; each forwards to its own manager method.
        RewardLifecycleManager.getInstance().onSDKStarts(parentActivity);
    }

    /**
     * <p>Please call this in onStart of your activity.</p>
     * <p>Usage:
     *
     * <pre>{@code
     * RakutenRewardLifecycle.onStart(this);
     * }</pre>
     * </p>
     *
     * @param activity Activity which is being started.
     */
    public static void onStart(Activity activity) {
        // Unlike onSDKStarts, this is the plain lifecycle hook for the activity being started.
        RewardLifecycleManager.getInstance().onStart(activity);
    }
}

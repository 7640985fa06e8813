/*
 * Provides a display activity that connects itself to the SDK without any calls from the app. It
 * passes its own lifecycle events to the lifecycle manager and registers itself as the SDK
 * listener, so subclasses only override the listener methods they need.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import lifecycle.RewardLifecycleManager;

import android.os.Bundle;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;

/**
 * <p>To be used for lightweight implementation.</p>
 */
public class RakutenRewardLightweightActivity extends DisplayActivity implements RakutenRewardListener {

    /**
     * Default constructor.
     */
    public RakutenRewardLightweightActivity() {
        // Default constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lifecycle manager receives this activity as the parent before the listener is
        // registered.
        RewardLifecycleManager.getInstance().onCreate(this);
        RakutenReward.getInstance().setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        RewardLifecycleManager.getInstance().onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered again on every start, so this activity gets SDK events again
        // after another listener has replaced it.
        RakutenReward.getInstance().setListener(this);
        RewardLifecycleManager.getInstance().onStart(this);
    }

    /**
     * Empty bodies mean SDK events have no effect unless a subclass overrides these methods.
     */
    @Override
    public void onUserUpdated(RakutenRewardUser user) { /* optional override */
    }

    @Override
    public void onSDKStateChanged(Status status) { /* optional override */
    }

    @Override
    public void onUnclaimedAchievement(MissionAchievementData achievements) { /* optional override */
    }

}

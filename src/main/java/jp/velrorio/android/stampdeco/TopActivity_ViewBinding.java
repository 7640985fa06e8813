/*
 * Connects click handlers on TopActivity's views to its methods, in the shape ButterKnife
 * generates. The constructor looks up each view by id in source and attaches a
 * DebouncingOnClickListener whose doClick calls one target method. The first five handlers receive
 * the clicked view; the rest take no argument. findRequiredView throws if an id is absent from
 * source, so construction fails at the first missing view instead of leaving a button unwired. The
 * binding instance holds no fields, and only the attached listeners capture target.
 */
package jp.velrorio.android.stampdeco;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TopActivity_ViewBinding implements Unbinder {
    /**
     * source is the view tree searched for every id; target must be the activity whose methods are
     * named below.
     */
    public TopActivity_ViewBinding(final TopActivity target, View source) {
        // One local is reused for every lookup, since each listener is attached right after its
        // view is found.
        View view;
        // The third argument is only a description, used in the exception message when the id is
        // missing.
        view = Utils.findRequiredView(source, R.id.btn_ads_campaign_list, "method 'ClickCampaignList'");
        // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself, which
        // keeps a quick double tap from running a handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ClickCampaignList(p0);
            }
        });
        // Each block repeats the same lookup-then-listen pattern for one id and method pair; the
        // order of the blocks only decides which missing id is reported first.
        view = Utils.findRequiredView(source, R.id.btn_ads_four, "method 'ClickFeatureList'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ClickFeatureList(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_ads_blog, "method 'ClickCornerList'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ClickCornerList(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_ads_news_list, "method 'ClickRecommendList'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ClickRecommendList(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_ads_check, "method 'ClickCampaignCodeInput'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ClickCampaignCodeInput(p0);
            }
        });
        // From here on the target methods take no parameters, so p0 is not passed on.
        view = Utils.findRequiredView(source, R.id.btn_menu_search, "method 'ClickSearch'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.ClickSearch();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_help, "method 'click_btn_menu_help'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_help();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_review, "method 'click_btn_menu_review'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_review();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_facebook, "method 'click_btn_menu_facebook'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_facebook();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_recommend1, "method 'click_btn_menu_recommend1'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_recommend1();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_decor_hp, "method 'click_btn_menu_decor_hp'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_decor_hp();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_privacy, "method 'click_btn_menu_privacy'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_privacy();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_question, "method 'click_btn_menu_question'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_question();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_line_stamp, "method 'click_btn_menu_line_stamp'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_line_stamp();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_character_goods, "method 'click_btn_menu_character_goods'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_character_goods();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_line_account, "method 'click_btn_menu_line_account'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_line_account();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_menu_twitter, "method 'click_btn_menu_twitter'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.click_btn_menu_twitter();
            }
        });
    }

    /**
     * The body is empty, so the listeners attached in the constructor stay on their views after
     * unbind is called.
     */
    @Override
    public void unbind() {
    }
}

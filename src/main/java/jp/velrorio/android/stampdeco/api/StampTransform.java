package jp.velrorio.android.stampdeco.api;

import jp.velrorio.android.stampdeco.model.StampCount;

/**
 * スタンプ転送クラス
 *
 */
public class StampTransform {
	/**
	 * Each transform method serves one kind of response and returns the same instance it receives,
	 * unchanged; a null argument comes back as null.
	 */
	public StampCount transformCampaignList(StampCount label) {
		return this.echo(label);
	}
	
	public StampCount transformAuthCampaign(StampCount label) {
		return this.echo(label);
	}

	public StampCount transformCategoryList(StampCount label) {
		return this.echo(label);
	}

	public StampCount transformCategoryTree(StampCount label) {
		return this.echo(label);
	}

	public StampCount transformCornerList(StampCount label) {
		return this.echo(label);
	}

	public StampCount transformBanner(StampCount label) {
		return this.echo(label);
	}

	public StampCount transformFeatureList(StampCount label) {
		return this.echo(label);
	}

	public StampCount transformThumbnail(StampCount label) {
		return this.echo(label);
	}

	public StampCount transform(StampCount label) {
		return this.echo(label);
	}

	public StampCount transformStampList(StampCount label) {
		return this.echo(label);
	}

	public StampCount transformStartAppli(StampCount label) {
		return this.echo(label);
	}

	/**
	 * Every transform method lands here, so a change in this method changes all eleven.
	 */
	private StampCount echo(StampCount label) {
		return label;
	}
	
}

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
	public StampCount transformCampaignList(StampCount response) {
		return this.echo(response);
	}
	
	public StampCount transformAuthCampaign(StampCount response) {
		return this.echo(response);
	}

	public StampCount transformCategoryList(StampCount response) {
		return this.echo(response);
	}

	public StampCount transformCategoryTree(StampCount response) {
		return this.echo(response);
	}

	public StampCount transformCornerList(StampCount response) {
		return this.echo(response);
	}

	public StampCount transformBanner(StampCount response) {
		return this.echo(response);
	}

	public StampCount transformFeatureList(StampCount response) {
		return this.echo(response);
	}

	public StampCount transformThumbnail(StampCount response) {
		return this.echo(response);
	}

	public StampCount transform(StampCount response) {
		return this.echo(response);
	}

	public StampCount transformStampList(StampCount response) {
		return this.echo(response);
	}

	public StampCount transformStartAppli(StampCount response) {
		return this.echo(response);
	}

	/**
	 * Every transform method lands here, so a change in this method changes all eleven.
	 */
	private StampCount echo(StampCount response) {
		return response;
	}
	
}

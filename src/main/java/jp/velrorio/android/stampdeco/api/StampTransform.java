package jp.velrorio.android.stampdeco.api;

import jp.velrorio.android.stampdeco.model.StampCount;

/**
 * スタンプ転送クラス
 *
 */
public class StampTransform {
	/**
	 * Returns the same instance it receives, unchanged; a null argument comes back as null.
	 */
	public StampCount passFirst(StampCount label) {
		return this.echo(label);
	}
	
	public StampCount passSecond(StampCount label) {
		return this.echo(label);
	}

	public StampCount passThird(StampCount label) {
		return this.echo(label);
	}

	public StampCount passFourth(StampCount label) {
		return this.echo(label);
	}

	public StampCount passFifth(StampCount label) {
		return this.echo(label);
	}

	public StampCount passSixth(StampCount label) {
		return this.echo(label);
	}

	public StampCount passSeventh(StampCount label) {
		return this.echo(label);
	}

	public StampCount passEighth(StampCount label) {
		return this.echo(label);
	}

	public StampCount passNinth(StampCount label) {
		return this.echo(label);
	}

	public StampCount passTenth(StampCount label) {
		return this.echo(label);
	}

	public StampCount passEleventh(StampCount label) {
		return this.echo(label);
	}

	/**
	 * Every passFirst through passEleventh call lands here, so a change in this method changes all
	 * eleven.
	 */
	private StampCount echo(StampCount label) {
		return label;
	}
	
}

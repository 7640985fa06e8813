package jp.velrorio.android.stampdeco.adapter;

/**
 * One grid entry. stampId is used as a local file path; selected starts false.
 */
public class StampItem {
    public String stampId;
    public boolean selected = false;
}

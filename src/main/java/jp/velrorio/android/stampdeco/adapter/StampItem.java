package jp.velrorio.android.stampdeco.adapter;

/**
 * One grid entry. path is a local image file path; selected starts false.
 */
public class StampItem {
    public String path;
    public boolean selected = false;
}

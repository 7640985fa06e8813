/*
 * One gallery image: its file path and a selection flag that the adapter flips in place.
 */
package jp.velrorio.android.stampdeco.gallery;

public class CustomGallery {
    public boolean isSelected = false;
    public String sdcardPath;
}

// Stand-in for ZGallery's OnImgClick: called with the position of a tapped thumbnail.
package com.mzelzoghbi.zgallery;

public interface OnImgClick {
    void onClick(int pos);
}

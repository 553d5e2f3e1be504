package com.velnenor.camera.addon.livefromsonyxperia.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;

import java.util.ArrayList;
import java.util.List;

// TODO: seperate it better on 2 different "data models"
// because it is used partly for data and partly for configuration of camera, like "isFormatSupportedByAllCameras" is part of configuration
public class YTCamera {
	public static final int CAMERA_BACK = 0;
	public static final int CAMERA_FRONT = 1;
	/**
	 * Index table for every per-resolution array and mAvccList: 240 is index 0 and 1080 is index
	 * 4.
	 */
	private static final int VIDEO_HEIGHT[] = {240, 360, 480, 720, 1080};

    // avc config byte data
	@SerializedName("AVCC_LIST")
    private List<byte[]> mAvccList = new ArrayList<byte[]>();

    // All size resolution setting depended to codec and size resolution (from 240 to 1080) if installed
	@SerializedName("VIDEO_FRONT_WIDTH_LIST")
    private int mFrontWidthList[] = new int[VIDEO_HEIGHT.length]; // max per cameras
	@SerializedName("VIDEO_BACK_WIDTH_LIST")
    private int mBackWidthList[] = new int[VIDEO_HEIGHT.length]; // max per cameras
	// preview size depened on resolution set so depends to cameras and size resolution
	@SerializedName("FRONT_PREVIEW_HEIGHT_LIST")
    private int mFrontPreviewHeightList[] = new int[VIDEO_HEIGHT.length]; // front and back for diffrent quality
	@SerializedName("FRONT_PREVIEW_WIDTH_LIST")
    private int mFrontPreviewWidthList[] = new int[VIDEO_HEIGHT.length];  // front and back for diffrent quality
	@SerializedName("BACK_PREVIEW_HEIGHT_LIST")
    private int mBackPreviewHeightList[] = new int[VIDEO_HEIGHT.length];  // front and back for diffrent quality
	@SerializedName("BACK_PREVIEW_WIDTH_LIST")
    private int mBackPreviewWidthList[] = new int[VIDEO_HEIGHT.length];  // front and back for diffrent quality

	// The following values are only really dependant on camera device
	@SerializedName("FRONT_HAS_ZOOM")
    private boolean mFrontHasZoom = false;
	@SerializedName("BACK_HAS_ZOOM")
    private boolean mBackHasZoom = false;
	@SerializedName("FRONT_MAX_ZOOM")
    private int mFrontMaxZoom = 0;
	@SerializedName("BACK_MAX_ZOOM")
    private int mBackMaxZoom = 0;
	@SerializedName("HAS_FLASH_LIGHT")
    private boolean mHasFlashLight = false; // only used for the back camera

	@SerializedName("CAMERA_ID")
	public int mCurrentCamera = CAMERA_BACK; // camera id selected by the user

	/**
	 * The list is filled with nulls because setAvccData uses set(index), which throws on an index
	 * the list does not have yet.
	 */
	public YTCamera() {
		// must add item to the list because when settings put new avcc as setAvccData only works as replacement
		mAvccList = new ArrayList<byte[]> ();
		for (int i = 0; i < VIDEO_HEIGHT.length; i++) {
			mAvccList.add(null);
		}		
	}

	/**
	 * Maps a format to its height index, for example F0720E1500 to 720 to index 3. Any format not
	 * listed falls back to 240, which is index 0.
	 */
	private int getResIndex(YTLiveStream.FORMAT_ID formatId) {
		int videoHeight = 240;
		switch (formatId) {
		case F0240E0300: videoHeight = 240; break;
		case F0360E0400: videoHeight = 360; break;
		case F0480E0500: videoHeight = 480; break;
		case F0720E1500: videoHeight = 720; break;
		case F1080E3000: videoHeight = 1080; break;
		default: break;
		}

		for (int i = 0; i < VIDEO_HEIGHT.length; i++) {
			if (VIDEO_HEIGHT[i] == videoHeight) {
				return i;
			}
		}

		return 0;
	}

	// Providet predefined size resolution support per camera or size 0 dix X 0 pix per camera
	// Resolution and format must be set individuall because this how it is selected by the user
	// Method sue prepared information till camera is used and sync with predifined resolution to user format
    // Size resolution depens on codec so different resolution has diffrent size resolution for diffrent camera
	public void setCameraResolution(YTLiveStream.StreamSize ss, YTLiveStream.FORMAT_ID formatId, int cameraId) {
		// A null size stores width 0, which marks the format as unsupported for that camera.
		int widthPix = 0;

		if (ss != null) {
			widthPix = ss.mWidth;
		}

		// Any camera id other than CAMERA_FRONT is stored as the back camera.
		if (cameraId == CAMERA_FRONT) {
			mFrontWidthList[getResIndex(formatId)] = widthPix;
		} else {
			mBackWidthList[getResIndex(formatId)] = widthPix;
		}
	}

	// Formats with a non-zero width for the currently selected camera
	public List<YTLiveStream.FORMAT_ID> getSupportedResolutionList() {
		List<YTLiveStream.FORMAT_ID> list = new ArrayList<YTLiveStream.FORMAT_ID>();

		int[] widthList = mBackWidthList;

		if (mCurrentCamera == CAMERA_FRONT) {
			widthList = mFrontWidthList;
		}

		// Formats that fall back to index 0 share the 240 entry, so they are listed whenever 240
		// is supported.
		for (YTLiveStream.FORMAT_ID id : YTLiveStream.FORMAT_ID.values()) {
			int width = widthList[getResIndex(id)];

			if (width != 0) {
				list.add(id);
			}
		}		

		return list;
	}

	// return 0 if not supported camera, other values for back and front camera
	public int getCameraWidth() {
		// Uses the format of the currently stored live stream.
		YTLiveStream.FORMAT_ID format = YTLiveStream.load().getFormatId();
		
		if (mCurrentCamera == CAMERA_FRONT) {
			return mFrontWidthList[getResIndex(format)];
		} else {
			return mBackWidthList[getResIndex(format)];
		}
	}

	public boolean isFormatSupportedByAllCameras() {
		int index = getResIndex(YTLiveStream.load().getFormatId());
		return (mFrontWidthList[index] != 0) && (mBackWidthList[index] != 0);		
	}

	public int getHeight() {
		return VIDEO_HEIGHT[getResIndex(YTLiveStream.load().getFormatId())];
	}

	public void setPreviewResolution(YTLiveStream.StreamSize ss, YTLiveStream.FORMAT_ID formatId, int cameraId) {
		int index = getResIndex(formatId);
		int heightPix = 0;
		int widthPix = 0;

		if (ss != null) {
			heightPix = ss.mHeight;
			widthPix = ss.mWidth;
		}
		if (cameraId == CAMERA_FRONT) {
			mFrontPreviewHeightList[index] = heightPix;
			mFrontPreviewWidthList[index] = widthPix;
		} else {
			mBackPreviewHeightList[index] = heightPix;
			mBackPreviewWidthList[index] = widthPix;
		}
	}

	// Normal call from the camera manager when camera have to be run and prepared
	public YTLiveStream.StreamSize getPreviewSize() {
		int heightPix = 0;
		int widthPix = 0;

		int index = getResIndex(YTLiveStream.load().getFormatId());
		if (mCurrentCamera == CAMERA_FRONT) {
			heightPix = mFrontPreviewHeightList[index];
			widthPix = mFrontPreviewWidthList[index];
		} else {
			heightPix = mBackPreviewHeightList[index];
			widthPix = mBackPreviewWidthList[index];
		}

		YTLiveStream.StreamSize ss = new YTLiveStream.StreamSize();

		// If either dimension is 0, the preview falls back to 1280 x 720.
		if ((heightPix == 0) || (widthPix == 0)) {
			ss.mHeight = 720;
			ss.mWidth = 1280;
		} else {
			ss.mHeight = heightPix;
			ss.mWidth = widthPix;
		}
		return ss;		
	}

	public void setHasZoom(boolean hasZoom, int cameraId) {
		if (cameraId == CAMERA_FRONT) {
			mFrontHasZoom = hasZoom;
		} else {
			mBackHasZoom = hasZoom; 
		}
	}

	public boolean hasZoom() {
		if (mCurrentCamera == CAMERA_FRONT) {
			return mFrontHasZoom;
		} else {
			return mBackHasZoom;
		}
	}

	public void setMaxZoom(int maxZoom, int cameraId) {
		if (cameraId == CAMERA_FRONT) {
			mFrontMaxZoom = maxZoom;
		} else {
			mBackMaxZoom = maxZoom; 
		}
	}
	public int getMaxZoomLevel() {
		if (mCurrentCamera == CAMERA_FRONT) {
			return mFrontMaxZoom;
		} else {
			return mBackMaxZoom;
		}
	}

	public void setHasFlashLight(boolean hasFlashLight) {
		mHasFlashLight = hasFlashLight;
	}

	public boolean hasFlashLight() {
		// The flash flag is only reported for the back camera.
		if (mCurrentCamera == CAMERA_BACK) {
			return mHasFlashLight;
		} else {
			return false; // front camera is treated as having no flash light
		}
	}

	public void setAvccData(byte[] data, YTLiveStream.FORMAT_ID formatId) {
		// Null data is ignored and the stored entry is kept; use clearAvccData to remove it.
		if (data != null) {
			mAvccList.set(getResIndex(formatId), data);
		}
	}

	public byte[] getAvccData() {
		YTLiveStream.FORMAT_ID formatId = YTLiveStream.load().getFormatId();
		byte[] data = mAvccList.get(getResIndex(formatId));
		// A missing config gives an empty array, never null.
		if (data == null) {
			data = new byte[0];
		}

		return data;
	}

	public void clearAvccData() {
		// Refilled with nulls so later set calls stay in range.
		mAvccList = new ArrayList<byte[]> ();
		for (int i = 0; i < VIDEO_HEIGHT.length; i++) {
			mAvccList.add(null);
		}
	}

	private static YTCamera sCacheInstance = null;
	public final static YTCamera load() {
		if (sCacheInstance == null) {
			sCacheInstance = ApplicationLive.getAccountModel().getCamera();
		}
		return sCacheInstance.createClone();
	}
	public void save() {
		ApplicationLive.getAccountModel().setCamera(this);
		updateCache();
	}
	public final static void updateCache() {
		sCacheInstance = ApplicationLive.getAccountModel().getCamera();
	}
	public final static void delete() {
		// Cleared first so the next load reads the account model again.
		sCacheInstance = null;
		ApplicationLive.getAccountModel().deleteCamera();
	}

	/**
	 * A Gson round trip gives a deep copy, including the private arrays and the avcc byte lists,
	 * so the clone shares no arrays with the cache.
	 */
	private YTCamera createClone() {
		// in case on first run we don't have default kind of object
    	Gson gson = new Gson();
    	String json = gson.toJson(this);
    	YTCamera structure = gson.fromJson(json, YTCamera.class);
		if (structure == null) {
			// if not createded for first time running then we don't have deafult data
			// so just create new model structure and use it
			structure = new YTCamera();
		}
    	return structure;
	}
}

/*
 * Lists the resolutions in a format-to-size map and applies the chosen one to a live stream. The
 * constructor turns each map entry, in the map's iteration order, into a title (format name plus
 * reduced aspect ratio) and a subtitle (the encoding). onItemClick walks the same map again to
 * find the entry at the clicked position. It writes that entry's size and format id into the
 * stream and hands the stream to the fragment. Rows and entries only line up if the map keeps its
 * contents and iteration order between construction and the click.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velnenor.camera.addon.livefromsonyxperia.ApplicationLive;
import com.velnenor.camera.addon.livefromsonyxperia.R;
import com.velnenor.camera.addon.livefromsonyxperia.model.StreamSize;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;
import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream.FORMAT_ID;
import com.velnenor.camera.addon.livefromsonyxperia.view.FragmentHome;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoResolutionAdapter extends MenuListAdapter<String[]> {

    private final WeakReference<FragmentHome> mFragment;
    private final YTLiveStream mStream;
    /**
     * Kept so a row position can be mapped back to its format id and size; the labels were built
     * from this same map.
     */
    private final Map<FORMAT_ID, StreamSize> mResolutionList;

    /**
     * Constructor. Holds the available resolutions for operation.
     *
     * @param stream LiveStream object
     * @param fragment FragmentHome
     */
    public VideoResolutionAdapter(YTLiveStream stream,
            Map<FORMAT_ID, StreamSize> resolutionList, FragmentHome fragment) {
        // getCameraResolutions is static because it runs inside the super call, before the fields
        // are assigned.
        super(ApplicationLive.getContext(),
                R.layout.menu_list_item_image, getCameraResolutions(resolutionList));
            mFragment = new WeakReference<FragmentHome>(fragment);
            mResolutionList = resolutionList;
            mStream = stream;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.menu_list_item_text, null);
        }

        TextView title = (TextView) v.findViewById(R.id.item_title);
        TextView subtitle = (TextView) v.findViewById(R.id.item_subtitle);

        // The pair is (title, subtitle) as built by getCameraResolutions.
        String[] pairValue = getItem(position);
        title.setText(pairValue[0]);
        subtitle.setText(pairValue[1]);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.get().method();

        FragmentHome fragment = mFragment.get();

        // If the fragment has been collected, the click is ignored and the stream is left
        // unchanged.
        if (fragment == null) {
            return;
        }

        fragment.dismissMenu();

        int pos = 0;
        // Counts entries until the clicked position is reached; if the position exceeds the map
        // size, no field of the stream is changed.
        for (Map.Entry<FORMAT_ID, StreamSize> item : mResolutionList.entrySet()) {
            if (pos == position) {
                StreamSize streamSize = item.getValue();
                mStream.setResolution(streamSize.mHeight, streamSize.mWidth);
                mStream.setFormatId(item.getKey());
                break;
            }

            pos++;
        }

        // Called even when no entry matched, so the fragment receives the stream in its current
        // state.
        fragment.setVideoResolution(mStream);
    }

    /**
     *
     * Get the list of available resolutions for camera.
     *
     * @return List<String[]>
     */
    private static List<String[]> getCameraResolutions(Map<FORMAT_ID, StreamSize> resolutionList) {
        Log.get().method();

        List<String[]> itemList = new ArrayList<String[]>();

        for (Map.Entry<FORMAT_ID, StreamSize> item : resolutionList.entrySet()) {
            StreamSize streamSize = item.getValue();
            // The greatest common divisor reduces the size to its aspect ratio: 1280x720 gives 80,
            // hence 16:9.
            long gcm = gcm(streamSize.mWidth, streamSize.mHeight);

            // The title reads as the format name followed by the ratio, for example "(16:9)"; the
            // subtitle is the string resource filled in with the format's encoding.
            String[] entry = new String[] {
                    YTLiveStream.getFormatName(item.getKey()) + " (" +
                    (streamSize.mWidth / gcm) + ":" + (streamSize.mHeight / gcm) + ")",
                    ApplicationLive.getContext().getResources()
                    .getString(R.string.RESOLUTION_OPTION_SUBTITLE,
                    YTLiveStream.getFormatEncoding(item.getKey()))
                    };

            itemList.add(entry);
        }

        return itemList;
    }

    /**
     * Euclidean algorithm for finding out greatest common factor.
     *
     * f(x, y) = x                   , if x == y
     *          f(y, x mod y)       , if y < x
     *          f(y, x)             , if x < y
     *
     * @return GCF
     */
    private static long gcm (long x, long y) {
        // Recursion ends when the remainder is zero. For x smaller than y, the first step swaps
        // them because x % y == x. Trace: (1280,720)→(720,560)→(560,160)→(160,80)→(80,0),
        // returning 80.
        return (y != 0) ? gcm(y, x % y) : x;
    }
}

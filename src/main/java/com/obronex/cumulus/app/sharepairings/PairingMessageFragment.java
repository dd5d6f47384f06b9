/*
 * Generic message screen that shows a header, a body text and an optional image, all passed as
 * resource ids, above a bottom navigation bar. newInstance packs the values into the arguments
 * bundle and onCreateView reads them back by the same keys. Navigation taps go straight to the
 * host activity, which must implement NavigationListener.
 */
package com.obronex.cumulus.app.sharepairings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class PairingMessageFragment extends Fragment {

    private NavigationListener navigationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host context is cast once here; if the cast fails, a new ClassCastException with
            // a clearer message is thrown in its place.
            navigationListener = (NavigationListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException("must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firstuse_message, container, false);

        // These keys must match the ones written in newInstance; creating the fragment any other
        // way leaves getArguments() null.
        int textHeader = getArguments().getInt("textHeader");
        int textBody = getArguments().getInt("textBody");
        int image = getArguments().getInt("image");
        boolean showRight = getArguments().getBoolean("showRight");

        TextView header = (TextView) view.findViewById(R.id.header);
        TextView description = (TextView) view.findViewById(R.id.description);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        header.setText(textHeader);
        description.setText(textBody);

        // An image id of 0 means no image, so the view keeps its layout visibility and no drawable
        // lookup is made.
        if (image != 0) {
            imageView.setImageDrawable(getResources().getDrawable(image));
            imageView.setVisibility(View.VISIBLE);
        }

        BottomBar bb = new BottomBar(view, navigationListener);
        // When showRight is false the right button is hidden, so the user cannot move forward from
        // this message.
        bb.setRightVisible(showRight);

        return view;
    }

    /**
     * Resource ids are stored in the arguments bundle rather than in fields, so the values can be
     * read again in onCreateView.
     */
    public static PairingMessageFragment newInstance(int textHeader, int textBody, int image, boolean showRight) {

        Bundle args = new Bundle();
        args.putInt("textHeader", textHeader);
        args.putInt("textBody", textBody);
        args.putInt("image", image);
        args.putBoolean("showRight", showRight);

        PairingMessageFragment fragment = new PairingMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

}

package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

/**
 * This screen pages through the help texts and images given in its arguments.
 */
public class HelpGuideFragment extends Fragment implements NavigationListener {

    /**
     * Set in onCreateView and read by onNext(), onBack() and showHelpText(); these need the view
     * to exist.
     */
    private ViewPager pager;
    private BottomBar navigation;
    private NavigationListener listener;
    private int pageCount;
    private RelativeLayout overlay;

    /**
     * Without this flag the framework never calls onCreateOptionsMenu, and the FAQ menu entry
     * would not appear.
     */
    public HelpGuideFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // this class is generic and just shows provided help texts and images
        // so we extract them from arguments
        Bundle args = getArguments();
        final int[] helpTexts = args.getIntArray("HelpTexts");
        final int[] helpImages = args.getIntArray("HelpImages");
        // The overlay array is optional. When present it is indexed by page number, so it must
        // cover every page below pageCount.
        final int[] helpOverlay = args.getIntArray("HelpOverlay");

        // Texts and images are mandatory. A missing overlay array only hides the help button on
        // every page.
        if(helpTexts == null || helpImages == null) {
            throw new IllegalArgumentException("Arguments are mandatory");
        }

        // only as many pages as both arrays cover
        pageCount = Math.min(helpTexts.length, helpImages.length);

        // init view
        View result = inflater.inflate(R.layout.fragment_guide, container, false);
        overlay = (RelativeLayout)result.findViewById(R.id.info_overlay);
        TextView infoSubheader = ((TextView) result.findViewById(R.id.info_subheader));
        TextView infoText = (TextView)result.findViewById(R.id.info_description);

        result.findViewById(R.id.close_button).setOnClickListener(overlayClickListener);
        overlay.setOnClickListener(overlayClickListener);

        infoSubheader.setVisibility(View.GONE);
        ((TextView) result.findViewById(R.id.info_header)).setText(R.string.help);

        // view pager with pages
        pager = (ViewPager) result.findViewById(R.id.pager);
        // Builds one GenericHelpFragment per position. Positions stay below pageCount, so both
        // arrays are always in range.
        pager.setAdapter(new android.support.v4.app.FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                Bundle bdl = new Bundle();
                bdl.putInt("HelpText", helpTexts[position]);
                bdl.putInt("HelpImage", helpImages[position]);

                GenericHelpFragment frag = new GenericHelpFragment();
                frag.setArguments(bdl);

                return frag;
            }

            @Override
            public int getCount() {
                return pageCount;
            }
        });

        // Passing this fragment as the listener lets next/back page through the guide before
        // the host activity is told. The help button starts hidden, and showHelpText decides its
        // state per page.
        navigation = new BottomBar(result, this)
                .restoreState(getArguments())
                .setHelpVisibility(View.INVISIBLE)
                .setHelpAction(showOverlayTask);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showHelpText(position, helpOverlay, infoText);
            }
        });

        // show info overlay 0
        showHelpText(0, helpOverlay, infoText);

        return result;
    }

    /**
     * A value of -1 in helpOverlay means the page has no help text, so the help button is hidden.
     * Any other value is a string resource shown in the overlay. Only the text changes here; an
     * open overlay stays open.
     */
    private void showHelpText(int page, int[] helpOverlay, TextView infoText)
    {
        if (helpOverlay != null)
        {
            int helpTextId = helpOverlay[page];
            if (helpTextId == -1)
            {
                navigation.setHelpVisibility(View.INVISIBLE);
            } else
            {
                navigation.setHelpVisibility(View.VISIBLE);
                infoText.setText(helpTextId);
            }
        } else
        {
            navigation.setHelpVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // The activity receives next/previous once the pager runs past either end.
            listener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {

            // faq
            UrlOpener.open(getActivity(), getString(R.string.http_app_faq));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNext() {

        // are we at the end?
        int currentPage = pager.getCurrentItem();
        int nextPage = currentPage + 1;
        // Example: with pageCount 3 on page 2, nextPage 3 is not below 3, so the activity gets
        // onNext().
        if(nextPage < pageCount) {

            // show next one
            pager.setCurrentItem(nextPage, true);
        } else {

            // forward the notice
            listener.onNext();
        }
    }

    @Override
    public void onBack() {

        // are we at the start?
        int currentPage = pager.getCurrentItem();
        // On page 0 the activity gets onBack() instead of the pager moving.
        if(currentPage > 0) {

            // show previous one
            pager.setCurrentItem(currentPage - 1, true);
        } else {

            // forward the notice
            listener.onBack();
        }
    }

    /**
     * The overlay has its own click listener, so taps on it are consumed and never reach the pager
     * below. Only the close button hides it.
     */
    private final View.OnClickListener overlayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.close_button)
            {
                overlay.setVisibility(View.GONE);
            } else if (v.getId() == R.id.info_overlay)
            {
                // do nothing, consume
            }
        }
    };

    /**
     * Help action of the bottom bar; it reopens the overlay with whatever text the current page
     * last set.
     */
    private final Runnable showOverlayTask = new Runnable()
    {
        @Override
        public void run()
        {
            overlay.setVisibility(View.VISIBLE);
        }
    };
}

/*
 * Builds the home screen: a search box whose text goes to the activity's doSearch, a no-ads button
 * or a subscription end date depending on SharedPref, and a three-slide pager that advances on its
 * own. onAttach must run before onActivityCreated, because it supplies mContext and sharedPref,
 * which are used there. onActivityCreated fills the static title and text arrays before
 * initComponent reads them to build the slides. initComponent connects the adapter, the dot
 * indicator and the title view, then starts a Handler loop that moves to the next page every 3
 * seconds. The loop keeps running until onDestroy removes its callback.
 */
package com.quarolor.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarolor.android.MainActivity;
import com.quarolor.android.R;
import com.quarolor.android.model.HomeSlide;
import com.quarolor.android.utils.SearchInputFilter;
import com.quarolor.android.utils.SharedPref;
import com.quarolor.android.utils.Tools;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so code that runs after detach sees null here.
     */
    private Context mContext;
    public EditText searchInput;
    private View root;
    private SharedPref sharedPref;
    private AdapterImageSlider adapterImageSlider;
    /**
     * Static, so every instance shares these arrays and each onActivityCreated overwrites them;
     * initComponent reads them by index.
     */
    private static String[] slides_titles = null;
    private static String[] slides_texts = null;
    private ViewPager viewPager;
    private Handler handler = new Handler();
    /**
     * Kept so the auto-slide task can repost itself and onDestroy can cancel it; it stays null
     * until startAutoSlider runs.
     */
    private Runnable runnable = null;
    private LinearLayout layout_dots;

    private MainActivity mainActivity;
    public boolean isReload;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        sharedPref = new SharedPref(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();

        Locale current = Tools.getCurrentLocale(mContext);
        String currentLanguage = current.getLanguage();

        // Search input
        searchInput = root.findViewById(R.id.search_input);
        // TextView applies filters in array order, so SearchInputFilter sees text that AllCaps has
        // already upper-cased.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.AllCaps();
        filters[1] = new SearchInputFilter(true);
        searchInput.setFilters(filters);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action; any other IME action returns false
                // and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((MainActivity) getActivity()).doSearch(searchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter searches, so one press does not search twice on down
                // and up; this covers hardware keyboards that never send IME_ACTION_SEARCH.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        ((MainActivity) getActivity()).doSearch(searchInput.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        // Button NO ADS
        MaterialButton noAdsBtn = root.findViewById(R.id.btn_no_ads);
        // Html.fromHtml turns these spans into a styled label: a coloured first letter, a white
        // word, then the localized no-ads string in black.
        String btn_string = "<span style=\"color:#b94a48;\"><b>F</b></span><span style=\"color:#ffffff;\"><b>" +
                "Solver" +
                "</b></span>" +
                " " +
                "<span style=\"color:#000000;\"><b>" + getResources().getString(R.string.btn_no_ads) + "</b></span>";
        noAdsBtn.setText(Html.fromHtml(btn_string));
        noAdsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // open the no-ads screen
                Navigation.findNavController(mainActivity, R.id.nav_host_fragment)
                        .navigate(R.id.action_nav_fg_home_to_nav_fg_no_ads);
            }
        });
        // if user is subscriber
        TextView subscriberUntil = root.findViewById(R.id.subscriber_until);
        // Subscribers get the end date formatted into the subscriber_until string in place of the
        // no-ads button; for everyone else the date line is hidden.
        if (sharedPref.isSubscriber()) {
            noAdsBtn.setVisibility(View.GONE);
            subscriberUntil.setText(String.format(root.getResources().getString(R.string.subscriber_until), Tools.getLongLocalisedDate(sharedPref.getSubscriberUntil(), mContext)));
        } else {
            subscriberUntil.setVisibility(View.GONE);
        }

        // Button clear search
        ImageButton btnClear = root.findViewById(R.id.search_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
                searchInput.requestFocus();
                // Focusing the box and then showing the soft keyboard lets the user type a new
                // query straight after clearing.
                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Button Search
        ImageButton btnSearch = root.findViewById(R.id.search_button);
        // if app lang not equal to the default lang
        if (!currentLanguage.equalsIgnoreCase(sharedPref.getLang())) {
            btnSearch.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // get flag img depending on the lang
            switch (sharedPref.getLang()){
                case "ca":
                    btnSearch.setImageDrawable(getResources().getDrawable(R.drawable.lang_ca));
                    break;
                case "de":
                    btnSearch.setImageDrawable(getResources().getDrawable(R.drawable.lang_de));
                    break;
                case "en":
                    btnSearch.setImageDrawable(getResources().getDrawable(R.drawable.lang_en));
                    break;
                case "es":
                    btnSearch.setImageDrawable(getResources().getDrawable(R.drawable.lang_es));
                    break;
                case "fr":
                    btnSearch.setImageDrawable(getResources().getDrawable(R.drawable.lang_fr));
                    break;
                case "it":
                    btnSearch.setImageDrawable(getResources().getDrawable(R.drawable.lang_it));
                    break;
                case "pt":
                    btnSearch.setImageDrawable(getResources().getDrawable(R.drawable.lang_pt));
                    break;
            }
        } else {
            btnSearch.setScaleType(ImageView.ScaleType.CENTER);
            ImageViewCompat.setImageTintList(btnSearch, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.grey_60)));
        }
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).doSearch(searchInput.getText().toString());
            }
        });

        LinearLayout cardLayout = root.findViewById(R.id.home_card_layout);
        CardView cardView = root.findViewById(R.id.home_card_view);
        // On tablets the card is centred and its width set to 340 dp in pixels; at density 2.0
        // that is (int)(680 + 0.5) = 680, where the +0.5 rounds to the nearest pixel.
        if(Tools.isTablet(root.getContext())){
            cardLayout.setGravity(Gravity.CENTER);
            final float scale = getContext().getResources().getDisplayMetrics().density;
            int pixels = (int) (340 * scale + 0.5f);
            ViewGroup.LayoutParams params = cardView.getLayoutParams();
            params.width = pixels;
        }

        // Titles are shown as they are, while each text string is passed to Tools.getFileContent
        // in initComponent to load the slide body.
        slides_titles = new String[]{getString(R.string.home_slide1_title), getString(R.string.home_slide2_title), getString(R.string.home_slide3_title)};
        slides_texts = new String[]{getString(R.string.home_slide1), getString(R.string.home_slide2), getString(R.string.home_slide3)};

        initComponent();
    }

    private void initComponent() {
        layout_dots = root.findViewById(R.id.layout_dots);
        viewPager = root.findViewById(R.id.pager);
        // The adapter starts with an empty list and gets its slides through setItems before it is
        // attached to the pager.
        adapterImageSlider = new AdapterImageSlider(getActivity(), new ArrayList<>());
        List<HomeSlide> items = new ArrayList<>();
        // Titles and texts are paired by index, so both arrays must have the same length (three
        // here).
        for (int i = 0; i < slides_titles.length; i++) {
            HomeSlide slide = new HomeSlide();
            slide.title = slides_titles[i];
            slide.text = Tools.getFileContent(mContext, slides_texts[i]);
            items.add(slide);
        }
        adapterImageSlider.setItems(items);
        viewPager.setAdapter(adapterImageSlider);
        viewPager.setCurrentItem(0);
        // Passing the item count lets the auto-slide task wrap back to the first page after the
        // last one.
        startAutoSlider(adapterImageSlider.getCount());
        addBottomDots(layout_dots, adapterImageSlider.getCount(), 0);
        TextView title = root.findViewById(R.id.title);
        // The title sits outside the pager, so it is set here for page 0 and updated in
        // onPageSelected.
        title.setText(items.get(0).title);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int pos) {
                TextView title = root.findViewById(R.id.title);
                title.setText(items.get(pos).title);
                // The dots are rebuilt on every selection, whether it comes from a swipe or from
                // the auto-slide task.
                addBottomDots(layout_dots, adapterImageSlider.getCount(), pos);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Clears the indicator, adds size outlined circles of 20×20 px with 10 px side margins, then
     * swaps the circle at current for a filled one; current must be below size.
     */
    private void addBottomDots(LinearLayout layout_dots, int size, int current) {
        ImageView[] dots = new ImageView[size];

        layout_dots.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(root.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(20, 20));
            params.setMargins(10, 0, 10, 0);
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle_outline);
            dots[i].setColorFilter(ContextCompat.getColor(root.getContext(), R.color.grey_40), PorterDuff.Mode.SRC_ATOP);
            layout_dots.addView(dots[i]);
        }

        // With zero slides no dot exists to fill, so indexing is skipped.
        if (dots.length > 0) {
            dots[current].setImageResource(R.drawable.shape_circle);
            dots[current].setColorFilter(ContextCompat.getColor(root.getContext(), R.color.grey_40), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Every 3000 ms the task moves one page forward and reposts itself. With count 3 on page 2,
     * pos becomes 3, which is ≥ 3, so it resets to 0. A manual swipe only changes where the next
     * step starts from.
     */
    private void startAutoSlider(final int count) {
        runnable = new Runnable() {
            public void run() {
                int pos = viewPager.getCurrentItem();
                pos = pos + 1;
                if (pos >= count) pos = 0;
                viewPager.setCurrentItem(pos);
                handler.postDelayed(runnable, 3000);
            }
        };
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Each page inflates item_slide and shows its slide text as HTML. isViewFromObject and
     * destroyItem cast the key to RelativeLayout, so item_slide's root must be a RelativeLayout.
     */
    private static class AdapterImageSlider extends PagerAdapter {

        private Activity act;
        private List<HomeSlide> items;

        private OnItemClickListener onItemClickListener;

        private interface OnItemClickListener {
            void onItemClick(View view, View v);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        // constructor
        private AdapterImageSlider(Activity activity, List<HomeSlide> items) {
            this.act = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public HomeSlide getItem(int pos) {
            return items.get(pos);
        }

        /**
         * notifyDataSetChanged makes a pager that is already attached ask again for its count and
         * pages.
         */
        public void setItems(List<HomeSlide> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a plain identity check
            // matches a page to its key.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final HomeSlide o = items.get(position);
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // The view is inflated unattached and then added by hand, because instantiateItem
            // itself must add the page to the container.
            View v = inflater.inflate(R.layout.item_slide, container, false);

            TextView tv_slide1 = v.findViewById(R.id.slideText);
            tv_slide1.setText(Html.fromHtml(o.text));

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

    }

    @Override
    public void onDestroy() {
        // Without this, the self-reposting task would keep driving the pager after the fragment is
        // gone.
        if (runnable != null) handler.removeCallbacks(runnable);
        super.onDestroy();
    }

}

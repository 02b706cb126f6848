/*
 * Shows one point's details. onCreateView takes the point's string map from the activity's
 * sortedData by the position argument, wires the favourite star and the two map buttons, then
 * fills in the text. The page's JSON arrives through loadMyView, either before or after the view
 * exists. refreshText fills every field from the point map and the JSON, and showPhotos fills the
 * photo from the JSON's gallery. Fields with no text are hidden, so before the JSON comes only the
 * name and the address show.
 */
package com.beldario.appid552.map_module.contact_page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid552.R;
import com.beldario.appid552.helper.MyPreferencesManager;
import com.beldario.appid552.images.ImageActivity;
import com.beldario.appid552.images.LicenseImageView;
import com.beldario.appid552.map_module.FavoriteHelper;
import com.beldario.appid552.map_module.MapGalleryActivity;
import com.beldario.appid552.promo.PromoProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One page of the details screen: the point at the "position" argument in the activity's sorted
 * points, and the details of its more_info_url page once loadMyView brings them.
 */
public class ContactPageFragment extends Fragment {

    HashMap<String, String> item;
    /**
     * Null until loadMyView runs; every read goes through text, which treats null as empty.
     */
    JSONObject json;
    /**
     * Null until onCreateView runs, which tells loadMyView whether it can fill the page yet.
     */
    View view;
    FavoriteHelper favoriteHelper;
    ImageView favoriteIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.contact_page_fragment, container, false);
        // The activity must be a ContactPageActivity, and the position argument must be an index
        // within its sortedData.
        item = ((ContactPageActivity) getActivity()).sortedData[getArguments().getInt("position")].item;

        favoriteIcon = (ImageView) view.findViewById(R.id.contact_page_fragment_favorite_icon);
        favoriteHelper = new FavoriteHelper(getActivity());
        favoriteHelper.setFavoriteClickListener(view.findViewById(R.id.contact_page_fragment_favorite), item, favoriteIcon, null);

        View.OnClickListener mapClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons; the id of the clicked view picks the offline
                // or the online map activity.
                Intent intent = new Intent(getActivity(), v.getId() == R.id.contact_page_fragment_offline_map
                        ? SimpleOfflineMapActivity.class : SimpleOnlineMapActivity.class);
                // The point's latitude and longitude must be numeric strings, because
                // Double.valueOf throws on anything else, null included.
                intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
                intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
                intent.putExtra("name", item.get("name"));
                startActivity(intent);
            }
        };
        view.findViewById(R.id.contact_page_fragment_offline_map).setOnClickListener(mapClickListener);
        view.findViewById(R.id.contact_page_fragment_online_map).setOnClickListener(mapClickListener);
        // The online map is offered on the same terms as elsewhere in the app.
        if (!new PromoProvider().canUseOnlineMaps(getActivity(), new MyPreferencesManager(getActivity())))
            view.findViewById(R.id.contact_page_fragment_online_map).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.contact_page_fragment_description_author)).setMovementMethod(LinkMovementMethod.getInstance());
        // Fills the page with whatever json holds now: null on first creation, or a page that
        // loadMyView delivered earlier.
        refreshText();
        return view;
    }

    /**
     * json is the parsed more_info_url page; a page that arrives before the view is shown when the
     * view is made.
     */
    public void loadMyView(Object json) {
        // The argument must be a JSONObject or null; anything else throws ClassCastException here.
        this.json = (JSONObject) json;
        // Before onCreateView there is no view to fill; onCreateView then calls refreshText itself
        // and picks up this json.
        if (view != null)
            refreshText();
    }

    /**
     * Shows the point's name and address, the page's fields (each hidden when the page has none),
     * its photos and the favourite star.
     */
    public void refreshText() {
        // Reads view, so it may run only after onCreateView.
        setText(R.id.contact_page_fragment_name, item.get("name"));
        setText(R.id.contact_page_fragment_address, item.get("address"));
        setText(R.id.contact_page_fragment_description, text(json, "description"));
        String author = text(json, "descriptionAuthor");
        String url = text(json, "descriptionUrl");
        // Example: author "A" with url "u" gives a link reading A that points to u. Author "" with
        // url "u" gives a link reading u. Url "" gives the plain author text, which is hidden when
        // the author is also empty.
        setText(R.id.contact_page_fragment_description_author, url.equals("") ? author
                : Html.fromHtml("<a href=\"" + url + "\">" + (author.equals("") ? url : author) + "</a>"));
        setText(R.id.contact_page_fragment_phone, text(json, "tel_ext"));
        setText(R.id.contact_page_fragment_website, text(json, "website"));
        setText(R.id.contact_page_fragment_email, text(json, "email"));
        setText(R.id.contact_page_fragment_hours, text(json, "opening_hours"));
        String plus = text(json, "ratingPlus");
        String minus = text(json, "ratingMinus");
        // Example: ratingPlus 5 and ratingMinus 2 give "+5 / -2", and ratingPlus 5 alone gives "+5
        // / -". Neither gives "", which hides the row.
        setText(R.id.contact_page_fragment_rating, plus.equals("") && minus.equals("") ? "" : "+" + plus + " / -" + minus);
        favoriteHelper.checkMarker(item.get("server_id"), favoriteIcon);
        showPhotos();
    }

    /**
     * The first photo of the page's "gallery" (entries as in the getPics list), with the number of
     * photos when there are more. A tap opens them all in the gallery, or the only one full-screen
     * with the point's website behind its button.
     */
    private void showPhotos() {
        JSONArray gallery = json == null ? null : (JSONArray) json.get("gallery");
        LicenseImageView photo = (LicenseImageView) view.findViewById(R.id.contact_page_fragment_photo);
        // With no gallery the photo keeps the visibility the layout gives it, and no click
        // listener is set.
        if (gallery == null || gallery.size() == 0)
            return;
        // Four parallel arrays with one slot per gallery entry; index i of each describes the same
        // photo.
        final String[] urls = new String[gallery.size()];
        final String[] authors = new String[gallery.size()];
        final String[] names = new String[gallery.size()];
        final String[] licenses = new String[gallery.size()];
        for (int i = 0; i < gallery.size(); i++) {
            JSONObject picture = (JSONObject) gallery.get(i);
            urls[i] = text(picture, "picture_url");
            authors[i] = text(picture, "author");
            names[i] = text(picture, "picLink");
            licenses[i] = text(picture, "pictureLicense");
        }
        photo.setVisibility(View.VISIBLE);
        photo.setImageByUrl(urls[0]);
        photo.setImageInfo(authors[0], names[0], licenses[0]);
        // The count label shows only for two or more photos.
        if (urls.length > 1)
            photo.setPhotoAmount("" + urls.length);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Example: 3 photos open MapGalleryActivity at photo 0 with all four arrays. 1
                // photo opens ImageActivity with that photo's URL, and the page's website as the
                // click target.
                if (urls.length > 1) {
                    intent = new Intent(getActivity(), MapGalleryActivity.class);
                    intent.putExtra("pics_urls", urls);
                    intent.putExtra("pics_authors", authors);
                    intent.putExtra("pics_names", names);
                    intent.putExtra("pics_licenses", licenses);
                    intent.putExtra("pic_position", 0);
                } else {
                    intent = new Intent(getActivity(), ImageActivity.class);
                    intent.putExtra("url", urls[0]);
                    intent.putExtra("click_url", text(json, "website"));
                    intent.putExtra("title", item.get("name"));
                }
                startActivity(intent);
            }
        });
    }

    private void setText(int id, CharSequence text) {
        TextView textView = (TextView) view.findViewById(id);
        textView.setText(text);
        // Null or empty text hides the view entirely, so the layout closes up around missing
        // fields.
        textView.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The value as text, "" when the object or the value is missing.
     */
    static String text(Map object, String key) {
        // Example: a JSONObject, which is a Map, holding ratingPlus as the number 5 gives "5"; a
        // null object or an absent key gives "".
        Object value = object == null ? null : object.get(key);
        return value == null ? "" : value.toString();
    }
}

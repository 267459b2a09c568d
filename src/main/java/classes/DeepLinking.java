/*
 * Builds Firebase short dynamic links that share a post or a user profile. Both methods set the
 * same target package, a minimum app version code, a store-page fallback and analytics parameters,
 * and differ only in the query parameter added to the deep link and in the social preview title,
 * description and image. The methods return at once, and the resulting short link or error reaches
 * the caller only through the listeners it passes in.
 */
package classes;

import android.net.Uri;

import com.velbetra.adoptini.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

public class DeepLinking {

    /**
     * The post id becomes the postid query parameter, which the receiving side reads to open the
     * post; title, description and image_url fill the preview shown when the link is shared, so
     * image_url must be a non-null string for Uri.parse.
     */
    public static void make_post_link(int post_id, String title, String description, String image_url, String extra_info, OnCompleteListener<ShortDynamicLink> on_complete_listener, OnFailureListener on_failure_listener){
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://play.google.com/store/apps/details?id=com.velbetra.adoptini&postid=" + post_id))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.velbetra.adoptini")
                                .setMinimumVersion(8)
                                .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.velbetra.adoptini"))
                                .build())
                .setGoogleAnalyticsParameters(
                        new DynamicLink.GoogleAnalyticsParameters.Builder()
                                .setSource("in_app")
                                .setMedium("post")
                                .setCampaign("")
                                .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(title)
                                .setDescription(description)
                                .setImageUrl(Uri.parse(image_url))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(on_complete_listener)
                .addOnFailureListener(on_failure_listener);
    }

    /**
     * The profile id goes into the profileid query parameter, and the user's picture becomes the
     * preview image.
     */
    public static void make_profile_link(User user, OnCompleteListener<ShortDynamicLink> on_complete_listener, OnFailureListener on_failure_listener){
        String title = user.name + "'s profile on Adoptini";
        String image_url = user.picture;
        // A null or empty username falls back to a fixed handle, so the description always reads
        // as "@" followed by a name; for example, username "kitty" gives "@kitty".
        String description = "@" + (user.username != null && user.username.length() > 0 ? user.username : "adoptiniuser");
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://play.google.com/store/apps/details?id=com.velbetra.adoptini&profileid=" + user.id))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.velbetra.adoptini")
                                .setMinimumVersion(8)
                                .setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.velbetra.adoptini"))
                                .build())
                .setGoogleAnalyticsParameters(
                        new DynamicLink.GoogleAnalyticsParameters.Builder()
                                .setSource("in_app")
                                .setMedium("post")
                                .setCampaign("")
                                .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(title)
                                .setDescription(description)
                                .setImageUrl(Uri.parse(image_url))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(on_complete_listener)
                .addOnFailureListener(on_failure_listener);
    }
}

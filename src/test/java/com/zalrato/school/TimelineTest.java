/*
 * Robolectric tests that drive the school app's timeline screens against the backend this class
 * inherits, and check both the views and the records in that backend's store. Each test logs in
 * through the main menu, taps the timeline tile and waits in feedOf for the feed's first page
 * before it acts. Any step that starts a service call runs through act, which holds the store's
 * monitor while the main looper lays the screen out, and every wait runs through settle, which
 * idles the looper only while no DEServiceCaller thread is busy. Rows are read with text, which
 * flattens the visible TextViews into bracketed strings, so the checks match on substrings of it.
 * The timelineScreen field keeps the feed's controller so that addPost can pause the feed and
 * later steps can resume it.
 */
package com.zalrato.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.models.DEPost;
import com.zalrato.school.models.DETimeline;
import com.zalrato.school.views.DEAlbumListView;
import com.zalrato.school.views.DECreatePostPDF;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DENewPost;
import com.zalrato.school.views.DEPostScheduleHeader;
import com.zalrato.school.views.DETimelineView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest extends BackendTestBase {

    /**
     * Controller of the feed activity, set by openTimeline and replaced on every call to it;
     * addPost pauses it, and backToTimeline and the PDF test resume it, which is when the feed
     * loads again.
     */
    private ActivityController<DETimelineView> timelineScreen;

    /** The tile opens the feed, newest first; the bottom loads older posts; the reads reach the badge. */
    @Test
    public void feedLoadsAndRecordsTheRead() throws Exception {
        // openMainMenu is inherited; it logs in with the register code and password and returns
        // the main menu screen.
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        TextView badge = menu.findViewById(R.id.timeline_count);
        // The badge only becomes visible once the menu has fetched the unread count, which for
        // this login is 2.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        // The first page holds 10 posts, newest first; the new_post_image of the top row marks it
        // as unread.
        ListView feed = feedOf(openTimeline(menu));
        List<String> posts = postTexts(feed);
        assertEquals(10, posts.size());
        assertTrue(posts.get(0).contains("Nossa tarde de pintura com guache foi um sucesso."));
        assertEquals(View.VISIBLE, postRows(feed).get(0).findViewById(R.id.new_post_image).getVisibility());
        assertTrue(posts.get(9).contains("Mensalidade de dezembro"));

        // The scroll asks for the next page, so it runs inside act to let the feed lay itself out
        // before the answer arrives.
        act(() -> scrollToBottom(feed));
        // 12 is the 10 posts of the first page plus the 2 older ones that the second page brings.
        settle(() -> loaded(feed) && postTexts(feed).size() == 12);
        posts = postTexts(feed);
        assertTrue(posts.get(10).contains("Comeu tudo"));
        assertTrue(posts.get(11).contains("Portaria principal"));

        // Both records of the read must reach zero: the isRead flags of professional 1's feed
        // entries, counted by unread, and the cached count in timelineUnreadCounts.
        settle(() -> unread(1) == 0 && backend.getStore().find("timelineUnreadCounts", "idProfessional", 1)
                .path("unreadPostsCount").asInt() == 0);
        // Resuming the menu makes it read the count again; with zero unread posts the badge hides.
        act(() -> InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu));
        settle(() -> badge.getVisibility() == View.GONE);
    }

    /** Every post type of the stand-in draws, with its images downloaded from the stand-in. */
    @Test
    public void everyPostTypeDrawsWithItsImages() throws Exception {
        // Both pages are loaded so that the older post types are present among the rows.
        ListView feed = feedOf(openTimeline(openMainMenu("1001", "senha1")));
        act(() -> scrollToBottom(feed));
        settle(() -> loaded(feed) && postTexts(feed).size() == 12);

        // The rows are drawn once here; the text checks that follow need no downloads, so they
        // reuse these views.
        List<View> rows = postRows(feed);
        assertEquals("[Circular do recesso]",
                text(row(rows, "Circular do recesso").findViewById(R.id.post_content_text)));
        assertTrue(text(row(rows, "Feira de ciências")).contains("Os trabalhos da feira de ciências ficam expostos"));
        assertTrue(text(row(rows, "Paracetamol")).contains("[Medicamento incluído][5 ml de Paracetamol]"));
        assertTrue(text(row(rows, "Cardápio"))
                .contains("[Almoço][11:30][Arroz, feijão, frango e salada][almoco.png]"));
        assertTrue(text(row(rows, "Passeio ao zoológico"))
                .contains("[1. Autoriza a participação?][Sim][Não][2. Observações]"));
        assertTrue(text(row(rows, "Mensalidade")).contains("[Ver boleto][Falar com a secretaria]"));
        assertTrue(text(row(rows, "Comeu tudo")).contains("[Série: Educação Infantil][Disciplina: Infantil A]"));
        // The empty brackets come from a visible TextView with no text, which the text helper
        // still writes as "[]".
        assertTrue(text(row(rows, "Comeu tudo")).contains("[Almoço][Comeu tudo][Descanso][][Soneca][Dormiu bem]"));
        assertTrue(text(row(rows, "Portaria principal"))
                .contains("[Portaria principal][07:12][Portaria principal][12:05]"));

        // postRows builds new views on every pass, so each pass of settle sees the bitmaps
        // downloaded so far; imageWidth reads 0 until a bitmap arrives, and the expected widths
        // are those of the seed images.
        settle(() -> {
            List<View> drawn = postRows(feed);
            return imageWidth(row(drawn, "Horta e pintura"), R.id.album_image_cover) == 160
                    && imageWidth(row(drawn, "Circular do recesso"), R.id.pdf_thumbnail) == 64
                    && imageWidth(row(drawn, "Feira de ciências"), R.id.thumbnail) == 48
                    && imageWidth(row(drawn, "Paracetamol"), R.id.medicine_prescription) == 90
                    && imageWidth(row(drawn, "Passeio ao zoológico"), R.id.survey_attachment) == 64;
        });
        // The album row shows its title and its item count, 3.
        assertTrue(text(row(feed, "Horta e pintura")).contains("[Horta e pintura][3]"));
    }


    /** A post's links and attachments open: links in the browser, files after their download. */
    @Test
    public void postsOpenTheirLinksAndAttachments() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        ListView feed = feedOf(timeline);
        // Rows drawn once and reused for the clicks below that open a link or start a download.
        List<View> rows = postRows(feed);

        // The first action button of the payment post opens its link; the link is the data of the
        // next started activity.
        row(rows, "Mensalidade").findViewById(R.id.action_button0).performClick();
        assertEquals("https://pagamentos.school-portal.example/boleto/2026-12",
                shadowOf(timeline).getNextStartedActivity().getDataString());

        // The report link ends in the MIME Base64 of a JSON body that holds the login and the
        // survey document's id; the check decodes it and compares the whole body.
        row(rows, "Passeio ao zoológico").findViewById(R.id.survey_report_button).performClick();
        String report = shadowOf(timeline).getNextStartedActivity().getDataString();
        String prefix = "https://app.school-portal.example/fundamental/escola/#/surveyReport/";
        assertTrue(report.startsWith(prefix));
        assertEquals("{\"registerCode\": \"1001\", \"password\": \"senha1\", \"idSurveyDocument\": 1}",
                new String(Base64.getMimeDecoder().decode(report.substring(prefix.length())), "UTF-8"));

        // Opening an attachment first downloads it through a service call, hence act; assertOpens
        // then compares the downloaded bytes with the seed file.
        act(() -> row(rows, "Passeio ao zoológico").findViewById(R.id.survey_attachment).performClick());
        assertOpens(timeline, "application/pdf", "timeline-enquete.pdf");

        act(() -> row(rows, "Circular do recesso").findViewById(R.id.pdf_thumbnail).performClick());
        assertOpens(timeline, "application/pdf", "timeline-circular.pdf");

        // The menu post repeats attachment_frame once per meal, so shown picks the first visible
        // one; the app shows a toast while it downloads.
        act(() -> shown(row(rows, "Cardápio"), R.id.attachment_frame).performClick());
        assertEquals("Baixando o arquivo…", ShadowToast.getTextOfLatestToast());
        assertOpens(timeline, "image/*", null);

        // The rows are drawn again here instead of reusing the list taken at the start of the
        // test.
        act(() -> row(postRows(feed), "Feira de ciências").findViewById(R.id.thumbnail).performClick());
        assertOpens(timeline, "image/*", null);

        // The click waits until the prescription bitmap (90 px wide) has been drawn, and it is not
        // wrapped in act.
        settle(() -> imageWidth(row(feed, "Paracetamol"), R.id.medicine_prescription) == 90);
        row(feed, "Paracetamol").findViewById(R.id.medicine_prescription).performClick();
        assertOpens(timeline, "image/*", null);
    }

    /** The search, the followed timelines (found by their own search), the post types and the date. */
    @Test
    public void searchTimelinesTypesAndDateNarrowTheFeed() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        ListView feed = feedOf(timeline);

        // The search box is a component: comp_search_button opens the field, the IME search action
        // submits it, and comp_search_cancel clears it.
        View search = timeline.findViewById(R.id.search_posts_button);
        search.findViewById(R.id.comp_search_button).performClick();
        EditText field = search.findViewById(R.id.comp_search_field);
        field.setText("cardápio");
        act(() -> field.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        // Only the menu post matches the query.
        settle(() -> loaded(feed) && postTexts(feed).size() == 1);
        assertTrue(postTexts(feed).get(0).contains("[Cardápio de segunda-feira]"));
        // Cancelling restores the unfiltered first page of 10 posts.
        act(() -> search.findViewById(R.id.comp_search_cancel).performClick());
        settle(() -> loaded(feed) && postTexts(feed).size() == 10);

        // menu_filter opens the side list of the followed timelines.
        shadowOf(timeline).clickMenuItem(R.id.menu_filter);
        ListView timelines = timeline.findViewById(R.id.timeline_left_menu);
        assertEquals(View.VISIBLE, timelines.getVisibility());
        View timelineSearch = timeline.findViewById(R.id.search_timeline_button);
        timelineSearch.findViewById(R.id.comp_search_button).performClick();
        EditText timelineField = timelineSearch.findViewById(R.id.comp_search_field);
        // The query "ano" leaves two timelines in the list; the check waits until the second one's
        // row has drawn text.
        timelineField.setText("ano");
        act(() -> timelineField.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        settle(() -> timelines.getAdapter().getCount() == 2 && text(item(timelines, "2º Ano B")).length() > 0);
        assertEquals("[1º Ano A]", text(timelines.getAdapter().getView(0, null, timelines)));
        act(() -> timelineSearch.findViewById(R.id.comp_search_cancel).performClick());
        // Cancelling the timeline search restores all 4 timelines.
        settle(() -> loaded(feed) && timelines.getAdapter().getCount() == 4);
        // Tapping a timeline narrows the feed to its 4 posts, and every row starts with that
        // timeline's name.
        act(() -> item(timelines, "Infantil A").findViewById(R.id.main_layout).performClick());
        settle(() -> loaded(feed) && postTexts(feed).size() == 4);
        for (String post : postTexts(feed)) {
            assertTrue(post.startsWith("[Infantil A]"));
        }
        // Tapping the same timeline again deselects it, and the feed is back to 10 posts.
        act(() -> item(timelines, "Infantil A").findViewById(R.id.main_layout).performClick());
        settle(() -> loaded(feed) && postTexts(feed).size() == 10);

        // menu_filter followed by menu_filter_post_type swaps the side list for the post types.
        shadowOf(timeline).clickMenuItem(R.id.menu_filter);
        shadowOf(timeline).clickMenuItem(R.id.menu_filter_post_type);
        ListView types = timeline.findViewById(R.id.post_type_left_menu);
        assertEquals(View.VISIBLE, types.getVisibility());
        // The type filter also toggles: the first tap leaves only the single album post, the
        // second tap brings back all 10.
        act(() -> item(types, "Álbum").performClick());
        settle(() -> loaded(feed) && postTexts(feed).size() == 1);
        assertTrue(postTexts(feed).get(0).contains("[Horta e pintura]"));
        act(() -> item(types, "Álbum").performClick());
        settle(() -> loaded(feed) && postTexts(feed).size() == 10);

        // Confirming a date in the picker reloads the feed to 6 posts, with the medicine post at
        // the top.
        shadowOf(timeline).clickMenuItem(R.id.menu_change_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.DECEMBER, 13);
        act(() -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        settle(() -> loaded(feed) && postTexts(feed).size() == 6);
        assertTrue(postTexts(feed).get(0).contains("5 ml de Paracetamol"));
    }

    /** A push with command 1 brings a post published meanwhile to the top of the feed. */
    @Test
    public void pushLoadsTheLatestPosts() throws Exception {
        ListView feed = feedOf(openTimeline(openMainMenu("1001", "senha1")));
        // The new post is sent straight over HTTP as another professional, so the app learns of it
        // only through the push.
        publishAs("1002", "senha2", 3, "Amanhã teremos aula de música.");

        // The push carries a data entry "command" set to "1"; that command makes the service
        // reload the newest posts.
        DEMessagingService service = Robolectric.setupService(DEMessagingService.class);
        act(() -> service.onMessageReceived(new RemoteMessage.Builder("escola").addData("command", "1").build()));
        // 11 is the 10 posts already shown plus the new one, which comes first.
        settle(() -> loaded(feed) && postTexts(feed).size() == 11);
        assertTrue(postTexts(feed).get(0).contains("[1º Ano A][João Carlos Pereira]"));
        assertTrue(postTexts(feed).get(0).contains("[Amanhã teremos aula de música.]"));
    }


    /** A text post scheduled for tomorrow at 08:00 on one timeline; back on the feed it shows at the top. */
    @Test
    public void textPostIsScheduledAndShows() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        ListView feed = feedOf(timeline);
        // Entry 0 of the post type dialog is the text post; addPost returns the intent that the
        // choice starts.
        Intent intent = addPost(timeline, 0);
        assertEquals(DENewPost.class.getName(), intent.getComponent().getClassName());
        DENewPost newPost = open(DENewPost.class, intent);

        chooseDestination(newPost, "Infantil A");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        newPost.findViewById(R.id.date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH counts from zero, as DatePickerDialog.updateDate expects, so the values
        // pass through unchanged.
        datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        act(() -> datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        newPost.findViewById(R.id.time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Choosing 8 and 0 in the picker is stored as 08:00:00 in scheduleTo.
        timePicker.updateTime(8, 0);
        act(() -> timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        ((EditText) newPost.findViewById(R.id.post_text)).setText("Reunião de pais na sexta às 18h.");
        act(() -> shadowOf(newPost).clickMenuItem(R.id.menu_confirm));
        // Read right after act returns and before settle runs the looper again, so the progress
        // bar is still showing.
        assertEquals(View.VISIBLE, newPost.findViewById(R.id.recordProgress).getVisibility());
        settle(newPost::isFinishing);

        // The store keeps posts in insertion order, so the last entry is the one just scheduled;
        // idTimeline 2 is Infantil A.
        JsonNode post = lastPost();
        assertEquals(1, post.path("postType").asInt());
        assertEquals(2, post.path("idTimeline").asInt());
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        // The store keeps the schedule as yyyy-MM-dd HH:mm:ss, while the feed shows it below as
        // dd/MM/yyyy HH:mm.
        assertEquals(day + " 08:00:00", post.path("scheduleTo").asText());
        assertEquals("Reunião de pais na sexta às 18h.", post.path("contentJSON").path("fields").path(0)
                .path("fieldContent").asText());

        // Back on the feed the page still holds 10 posts, and the scheduled post tops it with its
        // schedule label.
        backToTimeline(timeline, intent);
        settle(() -> loaded(feed) && postTexts(feed).size() == 10);
        String shown = postTexts(feed).get(0);
        assertTrue(shown.startsWith("[Infantil A][Maria Aparecida Souza]"));
        assertTrue(shown.contains("[Agendado para " + new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime())
                + " 08:00][Reunião de pais na sexta às 18h.]"));
    }

    /** No destination and a blank text are refused on the screen; the stand-in's ER33 shows its message. */
    @Test
    public void textPostValidationAndRefusal() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        // feedOf waits for the feed's first load before menu_add is used.
        feedOf(timeline);
        DENewPost newPost = open(DENewPost.class, addPost(timeline, 0));
        EditText text = newPost.findViewById(R.id.post_text);
        text.setText("Aviso");
        // This check is made on the screen itself without a service call, so no act is needed; the
        // toast asks for recipients.
        shadowOf(newPost).clickMenuItem(R.id.menu_confirm);
        assertEquals("Escolha os destinatários da publicação", ShadowToast.getTextOfLatestToast());

        chooseDestination(newPost, "Infantil A");
        // A text of only spaces counts as blank, and the refusal shows as the field's error.
        text.setText("   ");
        shadowOf(newPost).clickMenuItem(R.id.menu_confirm);
        assertEquals("Escreva o texto da publicação", text.getError().toString());

        // Meanwhile the school takes away the principal's right to publish there.
        ((ArrayNode) backend.getStore().find("timelines", "idTimeline", 2).get("publishers")).remove(0);
        text.setText("Aviso");
        // The count of stored posts is taken before the refused call, so the check below proves
        // nothing was stored.
        int posts = backend.getStore().list("posts").size();
        act(() -> shadowOf(newPost).clickMenuItem(R.id.menu_confirm));
        // The refusal comes back from the backend, and the screen shows its message in an alert
        // dialog.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        assertEquals("Usuário não possui permissão para esse serviço.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal the progress bar hides, the screen stays open so the user can try
        // again, and no post is added to the store.
        assertEquals(View.GONE, newPost.findViewById(R.id.recordProgress).getVisibility());
        assertFalse(newPost.isFinishing());
        assertEquals(posts, backend.getStore().list("posts").size());
    }


    /** Two photos from the gallery and a video, a title and a timeline; the files go up and the album posts. */
    @Test
    public void albumPostUploadsAndSchedules() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        ListView feed = feedOf(timeline);
        // Entry 1 of the post type dialog is the album.
        Intent intent = addPost(timeline, 1);
        DEAlbumListView album = open(DEAlbumListView.class, intent);
        ListView items = album.findViewById(R.id.album_list);
        ((EditText) album.findViewById(R.id.edit_album_title)).setText("Festa junina");
        chooseDestination(album, "1º Ano A");

        // The gallery request must be ACTION_GET_CONTENT for images and allow several picks; the
        // two photos come back together as one ClipData.
        shadowOf(album).clickMenuItem(R.id.menu_chose_picture);
        Intent gallery = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent photos = new Intent();
        ClipData clip = ClipData.newRawUri("fotos", hostFile("timeline-album-horta.png", "horta.png"));
        clip.addItem(new ClipData.Item(hostFile("timeline-album-pintura.png", "pintura.png")));
        photos.setClipData(clip);
        shadowOf(album).receiveResult(gallery, Activity.RESULT_OK, photos);

        shadowOf(album).clickMenuItem(R.id.menu_chose_video);
        Intent videos = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals("video/*", videos.getType());
        // The video comes back as a single data uri instead of a ClipData.
        shadowOf(album).receiveResult(videos, Activity.RESULT_OK,
                new Intent().setData(hostFile("timeline-album-passeio.mp4", "passeio.mp4")));
        // The adapter has four entries for the three chosen files.
        assertEquals(4, items.getAdapter().getCount());
        act(() -> shadowOf(album).clickMenuItem(R.id.menu_ok));
        assertEquals(View.VISIBLE, album.findViewById(R.id.recordingText).getVisibility());
        settle(album::isFinishing);
        // When the screen finishes, the progress bar has reached its maximum of 310.
        ProgressBar progress = album.findViewById(R.id.recordProgress);
        assertEquals(310, progress.getMax());
        assertEquals(310, progress.getProgress());

        JsonNode post = lastPost();
        assertEquals(4, post.path("postType").asInt());
        assertEquals(3, post.path("idTimeline").asInt());
        assertEquals("Festa junina", post.path("contentJSON").path("postTitle").asText());
        JsonNode files = post.path("contentJSON").path("files");
        // The files are stored in the order they were picked, photos first; the video has no
        // thumbnail URL.
        assertEquals(3, files.size());
        assertEquals("video/mp4", files.get(2).path("mimeType").asText());
        assertEquals("", files.get(2).path("thumbnailURL").asText());
        String[] seeds = {"timeline-album-horta.png", "timeline-album-pintura.png", "timeline-album-passeio.mp4"};
        // Each uploaded file is byte-equal to the seed file it was copied from in hostFile.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(backend.getStore().getFile(seeds[i]),
                    backend.getStore().getFile(files.get(i).path("mediaFilePath").asText()));
        }

        backToTimeline(timeline, intent);
        // The new album tops the feed once its cover has downloaded (160 px wide).
        settle(() -> loaded(feed) && imageWidth(postRows(feed).get(0), R.id.album_image_cover) == 160);
        assertTrue(postTexts(feed).get(0).startsWith("[1º Ano A][Maria Aparecida Souza]"));
        assertTrue(postTexts(feed).get(0).endsWith("[Festa junina][3]"));
    }

    /** No timeline, then no photo, are refused; without a connection the screen says so and closes. */
    @Test
    public void albumValidationAndNoConnection() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        feedOf(timeline);
        DEAlbumListView album = open(DEAlbumListView.class, addPost(timeline, 1));
        // Neither check below calls the backend, so neither uses act.
        shadowOf(album).clickMenuItem(R.id.menu_ok);
        assertEquals("Escolha os destinatários da publicação", ShadowToast.getTextOfLatestToast());

        chooseDestination(album, "1º Ano A");
        shadowOf(album).clickMenuItem(R.id.menu_ok);
        assertEquals("Adicione fotos ao álbum", ShadowToast.getTextOfLatestToast());

        shadowOf(album).clickMenuItem(R.id.menu_chose_picture);
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(hostFile("timeline-album-horta.png", "horta.png")));
        int posts = backend.getStore().list("posts").size();
        // The backend address property is pointed at port 1 of the local host, where nothing
        // answers, so the upload's calls fail.
        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        shadowOf(album).clickMenuItem(R.id.menu_ok);
        // Without a connection the screen shows a toast and closes, and the store keeps the same
        // number of posts.
        settle(album::isFinishing);
        assertEquals("Sem conexão com a internet", ShadowToast.getTextOfLatestToast());
        assertEquals(posts, backend.getStore().list("posts").size());
    }


    /** A post's album opens with its title and items; photos open in the viewer, the video once downloaded. */
    @Test
    public void albumOpensItsItemsInTheViewers() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        ListView feed = feedOf(timeline);
        // The album cover has to be drawn before album_content is tapped.
        settle(() -> imageWidth(row(feed, "Horta e pintura"), R.id.album_image_cover) == 160);
        row(feed, "Horta e pintura").findViewById(R.id.album_content).performClick();
        Intent intent = shadowOf(timeline).getNextStartedActivity();
        assertEquals(DEAlbumListView.class.getName(), intent.getComponent().getClassName());

        DEAlbumListView album = open(DEAlbumListView.class, intent);
        assertEquals("Horta e pintura", album.getTitle().toString());
        // Opened from a post, the album is only for viewing, so its options menu has no items.
        assertEquals(0, shadowOf(album).getOptionsMenu().size());
        ListView items = album.findViewById(R.id.album_list);
        assertEquals(3, items.getAdapter().getCount());
        // The first and third entries are drawn with their covers downloaded; the third is the
        // video, marked by video_ball.
        settle(() -> imageWidth(items.getAdapter().getView(0, null, items), R.id.album_image_cover) == 160
                && imageWidth(items.getAdapter().getView(2, null, items), R.id.album_image_cover) == 160);
        assertEquals(View.VISIBLE,
                items.getAdapter().getView(2, null, items).findViewById(R.id.video_ball).getVisibility());

        // A photo opens in the viewer without a byte check; the video is downloaded first, hence
        // act, and its bytes are compared.
        shadowOf(items).performItemClick(0);
        assertOpens(album, "image/*", null);

        act(() -> shadowOf(items).performItemClick(2));
        assertOpens(album, "video/*", "timeline-album-passeio.mp4");
    }


    /** A PDF from the device, a title and a timeline; the file goes up and the post shows its thumbnail. */
    @Test
    public void pdfPostUploadsAndSchedules() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        ListView feed = feedOf(timeline);
        // Entry 2 of the post type dialog is the PDF post.
        Intent intent = addPost(timeline, 2);
        assertEquals(DECreatePostPDF.class.getName(), intent.getComponent().getClassName());
        DECreatePostPDF pdf = open(DECreatePostPDF.class, intent);

        chooseDestination(pdf, "Escola Monteiro Lobato");
        ((EditText) pdf.findViewById(R.id.postTitle)).setText("Calendário de provas");
        pdf.findViewById(R.id.add_attachment).performClick();
        // The file picker is asked for application/pdf; the chosen file's name then shows among
        // the attachment tokens.
        Intent picker = shadowOf(pdf).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", picker.getType());
        shadowOf(pdf).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(hostFile("timeline-circular.pdf", "provas.pdf")));
        assertTrue(text(pdf.findViewById(R.id.attachment_tokens)).contains("[provas.pdf]"));

        act(() -> shadowOf(pdf).clickMenuItem(R.id.menu_accept));
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.loading_progress).getVisibility());
        settle(pdf::isFinishing);

        JsonNode post = lastPost();
        // A PDF post is postType 13; idTimeline 1 is the school-wide timeline.
        assertEquals(13, post.path("postType").asInt());
        assertEquals(1, post.path("idTimeline").asInt());
        JsonNode content = post.path("contentJSON").path("content");
        assertEquals("Calendário de provas", content.path("name").asText());
        // schoolFileName is the path of the stored file; fileURL is the base URL plus "/files/"
        // plus that path, and the thumbnail uses the same path with .png in place of .pdf.
        String filePath = content.path("schoolFileName").asText();
        assertArrayEquals(backend.getStore().getFile("timeline-circular.pdf"), backend.getStore().getFile(filePath));
        assertEquals(backend.getBaseUrl() + "/files/" + filePath, content.path("fileURL").asText());
        assertEquals(backend.getBaseUrl() + "/files/" + filePath.replace(".pdf", ".png"),
                content.path("thumbnailURL").asText());
        // The search text ends with the title and the file name, joined by spaces.
        assertTrue(post.path("contentJSON").path("postSearch").asText().endsWith(" Calendário de provas provas.pdf"));

        // The feed is resumed directly, without delivering an activity result as backToTimeline
        // does.
        act(() -> timelineScreen.resume());
        settle(() -> loaded(feed) && imageWidth(postRows(feed).get(0), R.id.pdf_thumbnail) == 64);
        assertTrue(postTexts(feed).get(0).startsWith("[Escola Monteiro Lobato][Maria Aparecida Souza]"));
        assertTrue(postTexts(feed).get(0).endsWith("[Calendário de provas]"));
    }

    /** No timeline, then no PDF, are refused; leaving with a PDF asks first. */
    @Test
    public void pdfPostValidation() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        feedOf(timeline);
        DECreatePostPDF pdf = open(DECreatePostPDF.class, addPost(timeline, 2));
        shadowOf(pdf).clickMenuItem(R.id.menu_accept);
        assertEquals("Escolha os destinatários da publicação", ShadowToast.getTextOfLatestToast());

        chooseDestination(pdf, "Escola Monteiro Lobato");
        shadowOf(pdf).clickMenuItem(R.id.menu_accept);
        assertEquals("Anexe um arquivo PDF", ShadowToast.getTextOfLatestToast());

        pdf.findViewById(R.id.add_attachment).performClick();
        shadowOf(pdf).receiveResult(shadowOf(pdf).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(hostFile("timeline-circular.pdf", "provas.pdf")));
        // Leaving with a PDF attached asks whether to save and send; answering no closes the
        // screen.
        shadowOf(pdf).clickMenuItem(android.R.id.home);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja gravar e enviar?", shadowOf(question).getMessage().toString());
        act(() -> question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        assertTrue(pdf.isFinishing());
    }


    /** A teacher removes his own post after confirming; others' posts offer no options. */
    @Test
    public void ownPostIsRemoved() throws Exception {
        // Professional 1002 sees the options button only on his own posts.
        DETimelineView timeline = openTimeline(openMainMenu("1002", "senha2"));
        ListView feed = feedOf(timeline);
        assertEquals(View.GONE, row(feed, "Circular do recesso").findViewById(R.id.post_options).getVisibility());
        View options = row(feed, "plantou feijões").findViewById(R.id.post_options);
        assertEquals(View.VISIBLE, options.getVisibility());

        // After the removal the feed shows 7 rows, and the post is gone from both the posts and
        // the feeds records.
        removeWithOptions(options);
        settle(() -> loaded(feed) && postTexts(feed).size() == 7);
        for (String post : postTexts(feed)) {
            assertFalse(post.contains("plantou feijões"));
        }
        assertEquals(null, backend.getStore().find("posts", "idPost", 2));
        assertEquals(null, backend.getStore().find("feeds", "idPost", 2));
    }

    /** A removal the stand-in refuses (ER33) marks the post; its retry removes it once allowed. */
    @Test
    public void refusedRemovalIsRetried() throws Exception {
        DETimelineView timeline = openTimeline(openMainMenu("1001", "senha1"));
        ListView feed = feedOf(timeline);
        // Making professional 1 no longer a principal makes the backend refuse the removal of a
        // post that is not his own.
        ObjectNode principal = backend.getStore().find("professionals", "idProfessional", 1);
        principal.put("isPrincipal", false);

        removeWithOptions(row(feed, "plantou feijões").findViewById(R.id.post_options));
        // A refused removal shows post_error on the row, hides its options, and leaves the post in
        // the store.
        settle(() -> row(feed, "plantou feijões").findViewById(R.id.post_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(feed, "plantou feijões").findViewById(R.id.post_options).getVisibility());
        assertTrue(backend.getStore().find("posts", "idPost", 2) != null);

        // Once the right is restored, tapping the error mark sends the removal again, and the feed
        // drops to 9 rows.
        principal.put("isPrincipal", true);
        act(() -> row(feed, "plantou feijões").findViewById(R.id.post_error).performClick());
        settle(() -> loaded(feed) && postTexts(feed).size() == 9);
        assertEquals(null, backend.getStore().find("posts", "idPost", 2));
    }

    // ---- helpers ----

    private DETimelineView openTimeline(DEMainMenu2 menu) throws Exception {
        // The tile starts the feed's intent; the activity is built inside act so its first load
        // waits for the layout, and its controller is kept in timelineScreen.
        menu.findViewById(R.id.timeline_layout).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        act(() -> timelineScreen = Robolectric.buildActivity(DETimelineView.class, intent).setup());
        return timelineScreen.get();
    }

    /**
     * Does what the user does and lets the screen lay itself out before the stand-in answers. The app's loaders
     * fill the lists of the screens on the callers' threads and notify on the main one, so on a device the screen
     * is laid out long before the answer comes; here the stand-in holds its answers until the main looper is idle.
     */
    private void act(Action action) throws Exception {
        // The lock is the store object itself, so backend threads that lock the same object wait
        // until the looper has run.
        synchronized (backend.getStore()) {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A Runnable that may throw checked exceptions, so lambdas that call setup or the helpers can
     * be passed to act.
     */
    private interface Action {
        void run() throws Exception;
    }

    /** As waitUntil, but the main looper runs only while no service call is on its way (see act). */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        // A single 15 s deadline covers both loops; running out fails the test with the message of
        // the loop that was still waiting.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled only after every service call has finished, so conditions are
            // checked on a settled screen.
            while (callsOnTheirWay()) {
                assertTrue("calls still on their way", System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // 20 ms pause between checks while the condition is still false.
            Thread.sleep(20);
        }
    }

    /** True while a thread of the service callers is doing something other than waiting for work. */
    private static boolean callsOnTheirWay() {
        // Threads are matched by the name DEServiceCaller; WAITING and TIMED_WAITING count as
        // idle, and any other state, BLOCKED included, counts as a call in progress.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DEServiceCaller") && thread.getState() != Thread.State.WAITING
                    && thread.getState() != Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /** The feed list, once its first load is in. */
    private static ListView feedOf(DETimelineView timeline) throws Exception {
        ListView feed = timeline.findViewById(R.id.timeline_list);
        // loaded alone is also true for an empty adapter, so the count must be above zero too.
        settle(() -> loaded(feed) && feed.getAdapter().getCount() > 0);
        return feed;
    }

    /** menu_add on the feed and the post type at that place of the list; returns the intent it starts. */
    private Intent addPost(DETimelineView timeline, int type) throws Exception {
        // menu_add shows a list dialog of post types, picked here by position; pausing the feed
        // stands for leaving it, so a later resume makes it load again.
        shadowOf(timeline).clickMenuItem(R.id.menu_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        timelineScreen.pause();
        return shadowOf(timeline).getNextStartedActivity();
    }

    /** Back from a screen the feed started: the result, then the feed resumes and loads again. */
    private void backToTimeline(DETimelineView timeline, Intent started) throws Exception {
        act(() -> {
            // The result is RESULT_CANCELED with no data, and it is delivered inside the same act
            // as the resume.
            shadowOf(timeline).receiveResult(started, Activity.RESULT_CANCELED, null);
            timelineScreen.resume();
        });
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // A lambda cannot assign to a local variable, so the built activity is passed out through
        // a list.
        List<T> opened = new ArrayList<>();
        act(() -> opened.add(Robolectric.buildActivity(screen, intent).setup().get()));
        return opened.get(0);
    }

    /** add_destination of the schedule header, then the timeline in the dialog's list. */
    private void chooseDestination(Activity screen, String timelineName) throws Exception {
        // Opening the dialog loads the timelines with a service call, hence act.
        act(() -> screen.findViewById(R.id.add_destination).performClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Escolha a linha do tempo", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.findViewById(R.id.timeline_list);
        // The wait lasts until the list holds DETimeline entries and the schedule header has
        // stopped loading.
        settle(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof DETimeline
                && !((DEPostScheduleHeader) screen.findViewById(R.id.postScheduleHeader)).isLoading);
        act(() -> item(list, timelineName).findViewById(R.id.main_layout).performClick());
        // Picking a timeline closes the dialog and adds its name to the destination tokens.
        assertFalse(dialog.isShowing());
        assertTrue(text(screen.findViewById(R.id.destination_tokens)).contains(timelineName));
    }

    /** The post the stand-in stored last. */
    private JsonNode lastPost() {
        ArrayNode posts = backend.getStore().list("posts");
        // On an empty list Jackson's ArrayNode.get(-1) returns null, not an exception.
        return posts.get(posts.size() - 1);
    }

    /** A file of the device's gallery (a copy of a seed file), as the picker hands it over. */
    private Uri hostFile(String seedFile, String name) throws Exception {
        // The mappings are added on every call so the app can find the MIME type from the file
        // extension under Robolectric.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // A fresh temp directory for each call lets two files share a name; the uri returned has
        // the file scheme.
        File folder = Files.createTempDirectory("galeria").toFile();
        File file = new File(folder, name);
        Files.write(file.toPath(), backend.getStore().getFile(seedFile));
        return Uri.fromFile(file);
    }

    /** post_options of a row, "remove" in its list, then yes to the question. */
    private void removeWithOptions(View options) throws Exception {
        // The options button opens a list whose entry 0 is the removal; that entry opens the
        // confirmation question.
        options.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover esta publicação?", shadowOf(question).getMessage().toString());
        act(() -> question.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /** The row of a side list (timelines, post types) showing the text. */
    private static View item(ListView list, String content) {
        // Every row is drawn again with getView(i, null, list); a missing text fails the test with
        // an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row).contains(content)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + content);
    }

    /** Waits for the viewer the screen starts for a downloaded file, and checks the file's bytes. */
    private void assertOpens(Activity activity, String type, String seedFile) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each poll stores what it gets
        // in a one-element array that the lambda can assign to.
        settle(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals(type, started[0].getType());
        // The viewer gets a content uri; DEFileManager.doCreateDownloadFile is used here to get
        // the File behind that uri's last segment, whose bytes must equal the seed file's.
        assertEquals("content", started[0].getData().getScheme());
        if (seedFile != null) {
            File file = DEFileManager.doCreateDownloadFile(activity, started[0].getData().getLastPathSegment(), type);
            assertArrayEquals(backend.getStore().getFile(seedFile), Files.readAllBytes(file.toPath()));
        }
    }

    /** Another professional publishes a text post now, from another device. */
    private void publishAs(String registerCode, String password, int idTimeline, String text) throws Exception {
        // The body is the service envelope, with class and method name plus login parameters,
        // scheduling a text post now (DEDate's timestamp of the current DETime) on one timeline.
        String request = "{\"serviceClassName\": \"timelineService\", \"serviceMethodName\": \"schedulePost\","
                + " \"parameters\": {\"registerCode\": \"" + registerCode + "\", \"password\": \"" + password + "\","
                + " \"data\": {\"timelines\": [{\"idTimeline\": " + idTimeline + "}],"
                + " \"scheduleTo\": \"" + new DEDate().getTimestamp(new DETime()) + "\","
                + " \"idPostType\": 1, \"contentJSON\": {\"fields\": [{\"fieldIcon\": \"\", \"fieldName\": \"\","
                + " \"fieldType\": \"largeText\", \"fieldContent\": \"" + text + "\"}], \"postTitle\": \"\","
                + " \"postSearch\": \"" + text + "\", \"postContentDate\": \"\"}}}}";
        // The request is a POST to the timeline service path under the backend's base URL; the
        // reply's body must report status OK.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(backend.getBaseUrl() + "/services/timeline/timelineService.php"))
                .POST(HttpRequest.BodyPublishers.ofString(request)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(response.body().contains("\"status\":\"OK\""));
    }

    /** True when no loading row shows. */
    private static boolean loaded(ListView feed) {
        ListAdapter adapter = feed.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // View type 0 is the loading row; as long as any such row is present, the feed is
            // still loading.
            if (adapter.getItemViewType(i) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rows of the posts, drawn by the feed's adapter. Drawing starts the images' downloads; as in act, the
     * stand-in holds them until the drawing is done.
     */
    private List<View> postRows(ListView feed) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = feed.getAdapter();
        // Only DEPost items are drawn, so loading rows and other non-post entries are skipped.
        synchronized (backend.getStore()) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof DEPost) {
                    rows.add(adapter.getView(i, null, feed));
                }
            }
        }
        return rows;
    }

    /**
     * The texts come in the same order as the rows from postRows.
     */
    private List<String> postTexts(ListView feed) {
        List<String> texts = new ArrayList<>();
        for (View row : postRows(feed)) {
            texts.add(text(row));
        }
        return texts;
    }

    /**
     * Draws the rows again on each call, so the row found shows the latest state.
     */
    private View row(ListView feed, String content) {
        return row(postRows(feed), content);
    }

    private static View row(List<View> rows, String content) {
        for (View row : rows) {
            if (text(row).contains(content)) {
                return row;
            }
        }
        throw new AssertionError("no post with " + content);
    }

    /** The visible texts of a view, each in brackets. */
    private static String text(View view) {
        // GONE and INVISIBLE subtrees add nothing; a TextView, buttons and fields included, adds
        // "[text]", so a label, an empty value and a value read "[Descanso][][Soneca]".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The first view with the id that shows (rows repeat some ids, e.g. one attachment frame per meal). */
    private static View shown(View view, int id) {
        // Depth first: a hidden view hides its whole subtree, and the first visible match is
        // returned, or null when there is none.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Width of the bitmap an image view of the row shows, 0 when none. */
    private static int imageWidth(View row, int id) {
        // 0 when the view shows no drawable or one that is not a BitmapDrawable.
        ImageView image = row.findViewById(id);
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** The user scrolls the list away from the top and down to its end. */
    private static void scrollToBottom(ListView feed) {
        // The listener is called directly; with count 10 the calls are onScroll(1, 2, 10) and then
        // onScroll(8, 2, 10), so rows 8 and 9, the end of the list, are visible, and the idle
        // state that follows completes the scroll.
        AbsListView.OnScrollListener listener = shadowOf(feed).getOnScrollListener();
        int count = feed.getAdapter().getCount();
        listener.onScroll(feed, 1, 2, count);
        listener.onScroll(feed, count - 2, 2, count);
        listener.onScrollStateChanged(feed, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private int unread(int idProfessional) {
        // Counts the feed entries of that professional that are still flagged unread (isRead 0).
        int count = 0;
        for (JsonNode feed : backend.getStore().list("feeds")) {
            if (feed.path("idProfessional").asInt() == idProfessional && feed.path("isRead").asInt() == 0) {
                count++;
            }
        }
        return count;
    }
}

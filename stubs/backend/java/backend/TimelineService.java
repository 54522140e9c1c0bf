/* Part of the stand-in for the school backend, which can't be had (see Backend.java): TimelineService. */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Service class "timelineService": the social feed. "timelines" carry their followers and publishers (idProfessional
 * lists), "posts" the posts (scheduleTo null = published at timestamp), "feeds" one entry per follower and post
 * with its read mark, "timelineUnreadCounts" the unread-post counter per professional, "postTypes" the feed filters.
 * A post's pageIndex is its publishing time and id, so pageIndexes sort in publishing order.
 */
public class TimelineService {

    private static final int FEED_PAGE_SIZE = 10;
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DIGITS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    static void register(Backend backend) {
        backend.register("timelineService", "getInitialScreenData", TimelineService::getInitialScreenData);
        backend.register("timelineService", "getFeed", TimelineService::getFeed);
        backend.register("timelineService", "setPostsAsRead", TimelineService::setPostsAsRead);
        backend.register("timelineService", "resetUnreadPostsCount", TimelineService::resetUnreadPostsCount);
        backend.register("timelineService", "getFollowedTimelines", call -> timelinePage(call, "followers"));
        backend.register("timelineService", "getTimelinesProfessionalCanPublish",
                call -> timelinePage(call, "publishers"));
        backend.register("timelineService", "schedulePost", TimelineService::schedulePost);
        backend.register("timelineService", "createPost", TimelineService::createPost);
        backend.register("timelineService", "deletePost", TimelineService::deletePost);
    }

    private static JsonNode getInitialScreenData(Call call) {
        ObjectNode data = call.object();
        ArrayNode followed = data.putArray("followedTimelines");
        List<ObjectNode> followedTimelines = timelines(call, "followers", "");
        followed.addAll(followedTimelines.subList(0,
                Math.min(call.params.path("followedPageSize").asInt(20), followedTimelines.size())));
        data.putArray("timelinesCanPublish").addAll(timelines(call, "publishers", ""));
        data.set("posts", feed(call, call.object()));
        ObjectNode author = data.putObject("authorData");
        putAuthor(call, author, call.login);
        data.set("postTypesForFilter", call.store.list("postTypes").deepCopy());
        return data;
    }

    private static JsonNode getFeed(Call call) {
        return feed(call, call.data());
    }

    private static JsonNode setPostsAsRead(Call call) {
        for (JsonNode idFeed : call.data().path("feeds")) {
            ObjectNode feed = call.store.find("feeds", "idFeed", idFeed.asInt());
            if (feed != null && feed.path("idProfessional").asInt() == me(call) && feed.path("isRead").asInt() == 0) {
                feed.put("isRead", 1);
                feed.put("readTimestamp", LocalDateTime.now().format(TIMESTAMP));
            }
        }
        return null;
    }

    private static JsonNode resetUnreadPostsCount(Call call) {
        counter(call.store, me(call)).put("unreadPostsCount", 0);
        return null;
    }

    /** A page of the timelines the login follows or may publish to; pageIndex is 1-based after the first page. */
    private static JsonNode timelinePage(Call call, String relation) {
        ObjectNode data = call.data();
        List<ObjectNode> timelines = timelines(call, relation, data.path("searchTerm").asText(""));
        int pageSize = data.path("pageSize").asInt(20);
        int offset = Math.min(Math.max(data.path("pageIndex").asInt() - 1, 0) * pageSize, timelines.size());
        ArrayNode page = call.array();
        page.addAll(timelines.subList(offset, Math.min(offset + pageSize, timelines.size())));
        return page;
    }

    /** Publishes the post in each destination timeline at scheduleTo (now when it is past). */
    private static JsonNode schedulePost(Call call) throws ServiceException {
        ObjectNode data = call.data();
        for (JsonNode timeline : data.path("timelines")) {
            addPost(call, timeline.path("idTimeline").asInt(), data.path("idPostType").asInt(), data.get("contentJSON"),
                    normalizedTimestamp(data.path("scheduleTo").asText()));
        }
        return null;
    }

    private static JsonNode createPost(Call call) throws ServiceException {
        ObjectNode data = call.data();
        ObjectNode post = addPost(call, data.path("idTimeline").asInt(), data.path("idPostType").asInt(),
                data.get("contentJSON"), null);
        ObjectNode result = call.object();
        result.put("timestamp", post.path("timestamp").asText());
        result.put("pageIndex", pageIndex(post));
        result.put("idPost", post.path("idPost").asInt());
        return result;
    }

    /** Deletes the post and its feed entries. */
    private static JsonNode deletePost(Call call) throws ServiceException {
        int idPost = call.data().path("idPost").asInt();
        ObjectNode post = call.store.find("posts", "idPost", idPost);
        if (!canEdit(call, post)) {
            throw new ServiceException("ER33", "Usuário não possui permissão para remover esta publicação");
        }
        removeWhere(call.store.list("posts"), "idPost", idPost);
        removeWhere(call.store.list("feeds"), "idPost", idPost);
        return null;
    }

    // ---- feed ----

    /**
     * A page of the login's feed, newest first: after a pageIndex the newest ones above it, before a pageIndex the
     * ones below it, otherwise the newest (up to the end of postDate when given); filtered by search, post types
     * and timelines. Scheduled posts show only to their author until their time.
     */
    private static ArrayNode feed(Call call, ObjectNode request) {
        String now = LocalDateTime.now().format(TIMESTAMP);
        String before = request.path("beforePageIndex").asText("");
        String after = request.path("afterPageIndex").asText("");
        String searchTerm = request.path("searchTerm").asText("").toLowerCase();
        String until = request.hasNonNull("postDate")
                ? normalizedTimestamp(request.path("postDate").asText()).substring(0, 10) + " 23:59:59" : null;
        List<ObjectNode> posts = new ArrayList<>();
        for (JsonNode feed : call.store.list("feeds")) {
            ObjectNode post = call.store.find("posts", "idPost", feed.path("idPost").asInt());
            if (feed.path("idProfessional").asInt() != me(call) || post == null) {
                continue;
            }
            String pageIndex = pageIndex(post);
            String published = publishedAt(post);
            if (published.compareTo(now) > 0 && post.path("idAuthor").asInt() != me(call)
                    || !before.isEmpty() && pageIndex.compareTo(before) >= 0
                    || !after.isEmpty() && pageIndex.compareTo(after) <= 0
                    || until != null && published.compareTo(until) > 0
                    || !searchText(post).toLowerCase().contains(searchTerm)
                    || request.has("postTypeFilter")
                    && !contains(request.path("postTypeFilter"), post.path("postType").asInt())
                    || request.has("timelineFilter")
                    && !contains(request.path("timelineFilter"), post.path("idTimeline").asInt())) {
                continue;
            }
            posts.add(post(call, post, feed, now));
        }
        posts.sort((a, b) -> b.path("pageIndex").asText().compareTo(a.path("pageIndex").asText()));
        // Newer posts are the ones just above the cursor; the others the newest that match.
        List<ObjectNode> page = !after.isEmpty()
                ? posts.subList(Math.max(0, posts.size() - FEED_PAGE_SIZE), posts.size())
                : posts.subList(0, Math.min(FEED_PAGE_SIZE, posts.size()));
        ArrayNode result = call.array();
        result.addAll(page);
        return result;
    }

    /** «Post» for the login's feed entry. */
    private static ObjectNode post(Call call, JsonNode stored, JsonNode feed, String now) {
        JsonNode timeline = call.store.find("timelines", "idTimeline", stored.path("idTimeline").asInt());
        ObjectNode post = call.object();
        post.put("idPost", stored.path("idPost").asInt());
        post.put("numberOfRates", stored.path("numberOfRates").asInt());
        post.put("numberOfShares", stored.path("numberOfShares").asInt());
        post.put("numberOfComments", stored.path("numberOfComments").asInt());
        post.put("idTimeline", stored.path("idTimeline").asInt());
        post.put("timelineName", timeline.path("description").asText());
        post.put("timelineOwner", timeline.path("ownerType").asText());
        post.put("timestamp", stored.path("timestamp").asText());
        if (stored.path("scheduleTo").asText("").compareTo(now) > 0) {
            post.put("scheduleTo", stored.path("scheduleTo").asText());
        } else {
            post.putNull("scheduleTo");
        }
        // A post of the app is never a share: the original is the post itself.
        JsonNode author = call.store.find("professionals", "idProfessional", stored.path("idAuthor").asInt());
        post.put("idOriginalPost", stored.path("idPost").asInt());
        post.put("idOriginalAuthor", stored.path("idAuthor").asInt());
        post.put("originalAuthorName", author.path("name").asText());
        post.put("originalAuthorRole", NotificationsService.role(call.store, author));
        post.put("idOriginalTimeline", stored.path("idTimeline").asInt());
        post.put("originalTimelineName", timeline.path("description").asText());
        post.put("originalTimelineOwner", timeline.path("ownerType").asText());
        post.put("originalTimestamp", stored.path("timestamp").asText());
        post.put("postType", stored.path("postType").asInt());
        post.set("contentJSON", content(call, stored));
        post.put("pageIndex", pageIndex(stored));
        post.put("canEdit", canEdit(call, stored));
        post.put("isRead", feed.path("isRead").asInt());
        post.put("idFeed", feed.path("idFeed").asInt());
        if (feed.hasNonNull("readTimestamp")) {
            post.put("readTimestamp", feed.path("readTimestamp").asText());
        } else {
            post.putNull("readTimestamp");
        }
        putAuthor(call, post, author);
        post.put("timelineIdMediaContent", timeline.path("idMediaContent").asInt());
        post.put("timelineOwnerGender", "");
        post.put("timelineThumbnailURL", SchoolService.mediaUrl(call, timeline.path("idMediaContent").asInt()));
        return post;
    }

    /**
     * The post's content with the URLs of its uploaded files (album files, PDF) on this stand-in; seeded
     * contents name their files by path ("/files/...").
     */
    private static JsonNode content(Call call, JsonNode stored) {
        ObjectNode content = stored.path("contentJSON").deepCopy();
        withFileUrls(call, content);
        for (JsonNode file : content.path("files")) {
            if (!file.path("mediaFilePath").asText("").isEmpty()) {
                ((ObjectNode) file).put("mediaURL", call.fileUrl(file.path("mediaFilePath").asText()));
            }
            if (!file.path("thumbnailFilePath").asText("").isEmpty()) {
                ((ObjectNode) file).put("thumbnailURL", call.fileUrl(file.path("thumbnailFilePath").asText()));
            }
        }
        JsonNode pdf = content.path("content");
        if (stored.path("postType").asInt() == 13 && !pdf.path("schoolFileName").asText("").isEmpty()) {
            String filePath = pdf.path("schoolFileName").asText();
            ((ObjectNode) pdf).put("fileURL", call.fileUrl(filePath));
            ((ObjectNode) pdf).put("thumbnailURL", call.fileUrl(filePath.replaceFirst("\\.pdf$", ".png")));
        }
        return content;
    }

    /** Turns every "/files/..." text in the tree into the URL of that file on this stand-in. */
    private static void withFileUrls(Call call, JsonNode node) {
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode value = object.get(name);
                if (value.isTextual() && value.asText().startsWith("/files/")) {
                    object.put(name, call.fileUrl(value.asText().substring("/files/".length())));
                } else {
                    withFileUrls(call, value);
                }
            }
        } else if (node.isArray()) {
            for (JsonNode item : node) {
                withFileUrls(call, item);
            }
        }
    }

    /** Author keys of a professional, as in a post and in authorData. */
    private static void putAuthor(Call call, ObjectNode target, JsonNode professional) {
        target.put("idAuthor", professional.path("idProfessional").asInt());
        target.put("authorName", professional.path("name").asText());
        target.put("authorRole", NotificationsService.role(call.store, professional));
        target.put("authorGender", professional.path("gender").asText("F"));
        target.put("authorType", "professional");
        target.put("authorIsPrincipal", professional.path("isPrincipal").asBoolean());
        target.put("authorAvatarIdMediaContent", professional.path("idMedia").asInt());
        target.put("authorThumbnailURL", SchoolService.mediaUrl(call, professional.path("idMedia").asInt()));
    }

    /** The post's text for the search: its postSearch, title and first field. */
    private static String searchText(JsonNode post) {
        JsonNode content = post.path("contentJSON");
        return content.path("postSearch").asText("") + " " + content.path("postTitle").asText("") + " "
                + content.path("fields").path(0).path("fieldContent").asText("");
    }

    // ---- timelines ----

    /** «Timeline»s whose relation list (followers or publishers) holds the login, by sortOrder, matching search. */
    private static List<ObjectNode> timelines(Call call, String relation, String searchTerm) {
        List<ObjectNode> timelines = new ArrayList<>();
        for (JsonNode stored : call.store.list("timelines")) {
            ObjectNode timeline = timeline(call, stored);
            if (contains(stored.path(relation), me(call)) && (timeline.path("description").asText() + " "
                    + timeline.path("owner").asText()).toLowerCase().contains(searchTerm.toLowerCase())) {
                timelines.add(timeline);
            }
        }
        timelines.sort((a, b) -> Long.compare(Long.parseLong(a.path("sortOrder").asText()),
                Long.parseLong(b.path("sortOrder").asText())));
        return timelines;
    }

    private static ObjectNode timeline(Call call, JsonNode stored) {
        ObjectNode timeline = call.object();
        timeline.put("sortOrder", stored.path("sortOrder").asText());
        timeline.put("idTimeline", stored.path("idTimeline").asInt());
        timeline.put("idSchool", call.store.root().path("school").path("idSchool").asInt());
        timeline.put("idMediaContent", stored.path("idMediaContent").asInt());
        timeline.put("description", stored.path("description").asText());
        String owner = stored.path("description").asText();
        if (stored.path("ownerType").asText().equals("school")) {
            owner = call.store.root().path("school").path("name").asText();
        } else if (stored.path("ownerType").asText().equals("class")) {
            owner = call.store.find("classes", "idClass", stored.path("idOwner").asInt()).path("name").asText();
        }
        timeline.put("owner", owner);
        timeline.put("ownerType", stored.path("ownerType").asText());
        timeline.put("ownerGender", "");
        timeline.put("idReferenceFollower",
                contains(stored.path("followers"), me(call)) ? call.login.path("idReference").asInt() : 0);
        timeline.put("thumbnailURL", SchoolService.mediaUrl(call, stored.path("idMediaContent").asInt()));
        return timeline;
    }

    // ---- store helpers ----

    /**
     * A new post by the login in the timeline, with a feed entry for the author and each follower; the followers'
     * unread counters go up. scheduleTo null or past publishes it now.
     */
    private static ObjectNode addPost(Call call, int idTimeline, int postType, JsonNode contentJSON, String scheduleTo)
            throws ServiceException {
        Store store = call.store;
        JsonNode timeline = store.find("timelines", "idTimeline", idTimeline);
        if (timeline == null || !contains(timeline.path("publishers"), me(call))) {
            throw new ServiceException("ER33", "Usuário não possui permissão para publicar nesta linha do tempo");
        }
        String now = LocalDateTime.now().format(TIMESTAMP);
        ObjectNode post = store.list("posts").addObject();
        post.put("idPost", store.nextId("posts", "idPost"));
        post.put("idTimeline", idTimeline);
        post.put("postType", postType);
        post.put("idAuthor", me(call));
        post.put("timestamp", now);
        if (scheduleTo != null && scheduleTo.compareTo(now) > 0) {
            post.put("scheduleTo", scheduleTo);
        } else {
            post.putNull("scheduleTo");
        }
        post.set("contentJSON", contentJSON == null ? call.object() : contentJSON.deepCopy());
        List<Integer> readers = new ArrayList<>();
        readers.add(me(call));
        for (JsonNode follower : timeline.path("followers")) {
            if (follower.asInt() != me(call)) {
                readers.add(follower.asInt());
                ObjectNode counter = counter(store, follower.asInt());
                counter.put("unreadPostsCount", counter.path("unreadPostsCount").asInt() + 1);
            }
        }
        for (int idProfessional : readers) {
            boolean isAuthor = idProfessional == me(call);
            ObjectNode feed = store.list("feeds").addObject();
            feed.put("idFeed", store.nextId("feeds", "idFeed"));
            feed.put("idPost", post.path("idPost").asInt());
            feed.put("idProfessional", idProfessional);
            feed.put("isRead", isAuthor ? 1 : 0);
            if (isAuthor) {
                feed.put("readTimestamp", now);
            } else {
                feed.putNull("readTimestamp");
            }
        }
        return post;
    }

    private static ObjectNode counter(Store store, int idProfessional) {
        ObjectNode counter = store.find("timelineUnreadCounts", "idProfessional", idProfessional);
        if (counter == null) {
            counter = store.list("timelineUnreadCounts").addObject();
            counter.put("idProfessional", idProfessional);
            counter.put("unreadPostsCount", 0);
        }
        return counter;
    }

    /** The author and the principal may delete a post. */
    private static boolean canEdit(Call call, JsonNode post) {
        return post.path("idAuthor").asInt() == me(call) || call.login.path("isPrincipal").asBoolean();
    }

    private static String publishedAt(JsonNode post) {
        String scheduleTo = post.path("scheduleTo").asText("");
        return scheduleTo.compareTo(post.path("timestamp").asText()) > 0 ? scheduleTo : post.path("timestamp").asText();
    }

    /** Publishing time digits and the zero-padded id, e.g. "20261215103000" + "0000000002". */
    private static String pageIndex(JsonNode post) {
        return publishedAt(post).replaceAll("\\D", "") + String.format("%010d", post.path("idPost").asInt());
    }

    /** A client date or date-time (e.g. "yyyyMMdd", "yyyy-MM-dd HH:mm[:ss]") as "yyyy-MM-dd HH:mm:ss". */
    private static String normalizedTimestamp(String value) {
        String digits = (value.replaceAll("\\D", "") + "00000000000000").substring(0, 14);
        return LocalDateTime.parse(digits, DIGITS).format(TIMESTAMP);
    }

    private static int me(Call call) {
        return call.login.path("idProfessional").asInt();
    }

    private static boolean contains(JsonNode array, int value) {
        for (JsonNode item : array) {
            if (item.asInt() == value) {
                return true;
            }
        }
        return false;
    }

    private static void removeWhere(ArrayNode array, String field, int value) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).path(field).asInt() == value) {
                array.remove(i);
            }
        }
    }
}

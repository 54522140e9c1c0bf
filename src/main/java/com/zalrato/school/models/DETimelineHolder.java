/*
 * Holds the in-memory state of a feed screen: timelines the user follows, timelines they can
 * publish to, timelines known only from posts, the post list, post type filters and a cache of
 * authors. loadFeed parses posts, resolves each post's timeline by searching followed, publish and
 * hidden lists in that order, and creates a hidden timeline from the post's JSON when none
 * matches. The posts list mixes DEPost and DEDate entries; dates are removed before new posts are
 * merged and rebuilt afterwards, and saveFeed keeps only posts. Selection state lives on the
 * contained timelines and filters and is carried across filter reloads.
 */
package com.zalrato.school.models;

import android.util.SparseArray;

import com.zalrato.common.util.DEDate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DETimelineHolder {
    public static final int LOANDING_NONE = 0;
    public static final int LOANDING_TOP = 1;
    public static final int LOANDING_BOTTOM = 2;

    @SuppressWarnings("FieldCanBeLocal")
    private StatusArrayList<DETimeline> followedTimelines = new StatusArrayList<>();
    private StatusArrayList<DETimeline> publishTimelines = new StatusArrayList<>();
    private StatusArrayList<DETimeline> hiddenTimelines = new StatusArrayList<>(); // Linha do tempo que ainda não foi carregada, ou mesmo que esteja oculta ou excluída
    private StatusArrayList<Object> posts = new StatusArrayList<>(); // É array de Object para separar em um mesmo array DEPost e DEDate, a diferenciação é feita via instanceof
    private ArrayList<DEPostTypeFilter> postFilters = new ArrayList<>();
    @SuppressWarnings("FieldCanBeLocal")
    private SparseArray<DEPostAuthor> authorSparseArray = new SparseArray<>();
    @SuppressWarnings("FieldCanBeLocal")
    private DEPostAuthor selfAuthor = new DEPostAuthor();

    public StatusArrayList<Object> getPosts() {
        return posts;
    }

    public StatusArrayList<DETimeline> getFollowedTimelines() {
        return followedTimelines;
    }

    public StatusArrayList<DETimeline> getPublishTimelines() {
        return publishTimelines;
    }

    /**
     * Keyed by author id; SparseArray.append accepts ids in any order, and a repeated id replaces
     * the earlier author.
     */
    void addAuthor(DEPostAuthor author) {
        authorSparseArray.append(author.getIdAuthor(), author);
    }

    /**
     * Returns null when no author with this id was added.
     */
    DEPostAuthor getAuthor(int idAuthor) {
        return authorSparseArray.get(idAuthor);
    }

    /**
     * Appends to the current list without clearing it or checking ids, so loading the same array
     * twice duplicates every timeline.
     */
    public void loadFollowedTimelines(JSONArray timelines) throws Exception {
        for (int index = 0; index < timelines.length(); index++) {
            JSONObject jsonObj = timelines.getJSONObject(index);
            DETimeline obj = new DETimeline();
            obj.load(jsonObj);
            followedTimelines.add(obj);
        }

        // Reached only when every entry loaded; if one entry throws, earlier entries stay in the
        // list and the status is not set.
        followedTimelines.setStatus(0);
    }

    public void clearSelectedFollowedTimelines() {
        for (DETimeline timeline : followedTimelines) {
            timeline.setSelected(false);
        }
    }

    /**
     * Linear search returning the first timeline with this id, or null when none matches.
     */
    public DETimeline getFollowedTimelineById(int idTimeline) {
        for (DETimeline timeline : followedTimelines) {
            if (timeline.getIdTimeline() == idTimeline) {
                return timeline;
            }
        }
        return null;
    }

    public DETimeline getPublishTimelineById(int idTimeline) {
        for (DETimeline timeline : publishTimelines) {
            if (timeline.getIdTimeline() == idTimeline) {
                return timeline;
            }
        }
        return null;
    }

    public DETimeline getHiddenTimelineById(int idTimeline) {
        for (DETimeline timeline : hiddenTimelines) {
            if (timeline.getIdTimeline() == idTimeline) {
                return timeline;
            }
        }
        return null;
    }

    /**
     * Builds a fresh list and copies selection by post type id from the old one. For example, if
     * type 3 was selected and the new data still contains type 3, the new filter for 3 starts
     * selected; a selected type missing from the new data is dropped.
     */
    public void loadPostFilters(JSONArray postTypes) throws Exception {
        ArrayList<DEPostTypeFilter> newPostFilters = new ArrayList<>();
        for (int index = 0; index < postTypes.length(); index++) {
            JSONObject jsonObj = postTypes.getJSONObject(index);
            DEPostTypeFilter postTypeFilter = new DEPostTypeFilter();
            postTypeFilter.load(jsonObj);
            newPostFilters.add(postTypeFilter);

            //Copia a seleção
            for (DEPostTypeFilter oldFilters : postFilters) {
                if (oldFilters.isSelected()) {
                    if (oldFilters.getIdPostType() == postTypeFilter.getIdPostType()) {
                        postTypeFilter.setSelected(true);
                    }
                }
            }
        }
        // The old list object is emptied before being replaced, so a reference obtained earlier
        // from getPostFilters becomes an empty list.
        postFilters.clear();
        postFilters = newPostFilters;
    }

    /**
     * Returns null rather than an empty array when nothing is selected, so callers must check for
     * null.
     */
    public JSONArray getFeedPostTypeFilter() {
        JSONArray arr = new JSONArray();
        for (DEPostTypeFilter filter : postFilters) {
            if (filter.isSelected()) {
                arr.put(filter.getIdPostType());
            }
        }
        if (arr.length() > 0) {
            return arr;
        } else {
            return null;
        }
    }

    /**
     * Only timelines whose id is not yet present are added; an existing entry keeps its old data
     * even if the new JSON differs.
     */
    public void loadPublishTimelines(JSONArray timelines) throws Exception {

        for (int index = 0; index < timelines.length(); index++) {
            JSONObject jsonObj = timelines.getJSONObject(index);
            DETimeline obj = new DETimeline();
            obj.load(jsonObj);
            DETimeline timeline = getPublishTimelineById(obj.getIdTimeline());
            if (timeline == null) {
                publishTimelines.add(obj);
            }
        }
    }

    /**
     * Returns null when the id is not a publishable timeline. The new post goes to index 0 without
     * rebuilding the date entries; the next loadFeed regenerates them.
     */
    public DEPost createTextPost(int idTimeline, String message) {
        DEPost post = null;
        DETimeline timeline = getPublishTimelineById(idTimeline);
        if (timeline != null) {
            post = new DEPost(this, selfAuthor, timeline, message);
            posts.add(0, post);
        }
        return post;
    }

    public DEPost createAlbumPost(int idTimeline) {
        DEPost post = null;
        DETimeline timeline = getPublishTimelineById(idTimeline);
        if (timeline != null) {
            post = new DEPost(this, selfAuthor, timeline);
            post.setPostType(DEPost.POST_TYPE_ALBUM);
            posts.add(0, post);
        }
        return post;
    }

    /**
     * Search order is followed, then publish, then hidden, so an id present in both followed and
     * publish lists resolves to the followed object.
     */
    public DETimeline getTimelineById(int idTimeline) {
        DETimeline timeline = getFollowedTimelineById(idTimeline);
        if (timeline == null) {
            timeline = getPublishTimelineById(idTimeline);
            if (timeline == null) {
                timeline = getHiddenTimelineById(idTimeline);
            }
        }
        return timeline;
    }

    public DEPostAuthor getSelfAuthor() {
        return selfAuthor;
    }

    public static final int METHOD_CLEAR_LIST = 0;
    public static final int METHOD_ADD_BOTTOM = 1;
    public static final int METHOD_ADD_TOP = 2;

    /**
     * addMethod selects how new posts join the list: METHOD_CLEAR_LIST replaces it,
     * METHOD_ADD_BOTTOM appends, METHOD_ADD_TOP inserts at the top and replaces posts with the
     * same id.
     */
    @SuppressWarnings("unchecked")
    public void loadFeed(JSONArray posts, int addMethod) throws Exception {

        clearFeedDates(); //Limpar as datas, pois serão regeradas novamente...

        if (addMethod == METHOD_CLEAR_LIST) {
            this.posts.clear();
        }

        int index = 0; //somente utilizado no METHOD_ADD_TOP
        for (int postIndex = 0; postIndex < posts.length(); postIndex++) {
            JSONObject jsonObj = posts.getJSONObject(postIndex);
            DEPost obj = new DEPost(this);
            obj.load(jsonObj);
            DETimeline timeline = getTimelineById(obj.getIdTimeline());
            // The hidden timeline is stored so later posts from the same timeline, and any lookup
            // by id, find this object instead of creating another.
            if (timeline == null) {
                timeline = new DETimeline();
                timeline.loadFromPost(jsonObj);
                hiddenTimelines.add(timeline);
            }

            // Posts are inserted at a rising index so the batch keeps its own order. Example:
            // existing [B, C], batch [A, B]: A goes to 0 giving [A, B, C]; then the old B is
            // removed giving [A, C] and the new B goes to 1, giving [A, B, C].
            if (addMethod == METHOD_ADD_TOP) {
                // Neste ponto a lista só contém DEPost, pois as datas foram removidas acima
                for (DEPost currentPost : (StatusArrayList<DEPost>) (StatusArrayList) this.posts) {
                    if (obj.getIdPost() == currentPost.getIdPost()) {
                        this.posts.remove(currentPost);
                        break;
                    }
                }
                this.posts.add(index, obj);
                index++;
            } else {
                // Clear and bottom modes add without checking for an existing post with the same
                // id.
                this.posts.add(obj);
            }
        }

        addDatesToFeed();
    }

    /**
     * Runs from the end so removing an entry does not shift an unvisited element into the current
     * index.
     */
    private void clearFeedDates() {
        for (int index = posts.size() - 1; index >= 0; index--) {
            if (posts.get(index) instanceof DEDate) {
                posts.remove(index);
            }
        }
    }

    /**
     * Inserts a date entry before each post whose date text differs from the previous post's.
     * Example: posts P1 and P2 on one date and P3 on a later one give [D1, P1, P2, D2, P3]. After
     * an insertion the loop revisits the same post at the next index, where its date now matches
     * and nothing is added. A date repeats as a header if its posts are not adjacent.
     */
    private void addDatesToFeed() {

        // Starting value whose text is not expected to match any post's date, so the first post
        // gets a header.
        DEDate lastDate = new DEDate("17000101"); //utilizado para comparar com as datas já incluídas na lista para não duplicar

        for (int index = 0; index < posts.size(); index++) {
            if (posts.get(index) instanceof DEPost) {
                DEPost post = (DEPost) posts.get(index);
                DEDate afterDate = new DEDate(post.getTimestamp().getTime());
                if (!afterDate.toString().equals(lastDate.toString())) {
                    posts.add(index, afterDate);
                    lastDate = afterDate;
                }
            }
        }
    }

    /**
     * Skips leading date entries and returns null when the list holds no post.
     */
    public DEPost getFirstPost() {
        for (Object obj : posts) {
            if (obj instanceof DEPost) {
                return (DEPost) obj;
            }
        }
        return null;
    }

    public JSONArray saveFollowedTimelines() throws Exception {
        JSONArray array = new JSONArray();
        for (DETimeline obj : this.followedTimelines) {
            array.put(obj.save());
        }
        return array;
    }

    public JSONArray savePublishTimelines() throws Exception {
        JSONArray array = new JSONArray();
        for (DETimeline obj : this.publishTimelines) {
            array.put(obj.save());
        }
        return array;
    }

    public JSONArray saveFeed() throws Exception {
        JSONArray array = new JSONArray();
        for (Object obj : this.posts) {
            if (obj instanceof DEPost) { //Somente POSTs serão salvos, as datas serão ignoradas
                array.put(((DEPost) obj).save());
            }
        }
        return array;
    }

    /**
     * Only followed timelines are considered; publish and hidden timelines are never returned
     * here.
     */
    public ArrayList<DETimeline> getSelectedTimelines() {
        ArrayList<DETimeline> timelines = new ArrayList<>();
        for (DETimeline timeline : followedTimelines) {
            if (timeline.isSelected()) {
                timelines.add(timeline);
            }
        }
        return timelines;
    }

    /**
     * Returns the live list; loadPostFilters empties this object and replaces it with a new one.
     */
    public ArrayList<DEPostTypeFilter> getPostFilters() {
        return postFilters;
    }

    public void clearPostTypeFilterSelection() {
        for (DEPostTypeFilter postTypeFilter : postFilters) {
            postTypeFilter.setSelected(false);
        }
    }
}

/*
 * Holder for one page of a topic's posts; the list is null until assigned.
 */
package model;

import java.util.List;

public class ForumPostPage {
    public List<ForumPost> posts;
}

package com.wellaren.data;

/** One section of the app, as the config lists it: a forum, the explore screen or the downloads. */
public class Module {
    public long id;
    public String name;
    /** "forum", "explore" or "download". */
    public String type;
    /** Forum modules: the address of the forum's XML-RPC endpoint. */
    public String forumUrl;
    /** Forum modules: how the thread pages show their content. */
    public Forum forum;

    public String getName() {
        return name;
    }
}

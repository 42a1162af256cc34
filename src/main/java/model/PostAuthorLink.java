package model;

/** A user who liked or thanked a post. */
public class PostAuthorLink {
    public String userName;
    public String userId;
}

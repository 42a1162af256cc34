package model;

/** A forum's statistics; null when the server does not tell. */
public class ModuleDetails {
    public Integer posts;
    public Integer threads;
    public Integer members;
    public Integer guests;
    public Integer online;
    public Long views;
}

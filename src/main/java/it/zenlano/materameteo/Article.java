/*
 * Carries the five text fields of one blog article; the constructor sets them once and the getters
 * only read them, so an instance never changes after it is built.
 */
package it.zenlano.materameteo;

/**
 * Holds one blog article of the list.
 */
class Article
{
    private String id;
    private String title;
    private String image;
    private String category;
    /**
     * Kept as the text it was given; nothing here parses it as a date.
     */
    private String data;

    public Article(String id, String title, String image, String category, String data)
    {
        this.id = id;
        this.title = title;
        this.image = image;
        this.category = category;
        this.data = data;
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getImage() { return image; }

    public String getCategory() { return category; }

    public String getData() { return data; }

}

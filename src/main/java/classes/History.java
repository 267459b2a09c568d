/*
 * Plain data holder for one history entry, with its review and rating details.
 */
package classes;

public class History {
    public String title;
    public double budget;
    public String created_at;
    public boolean performed;

    public String reviewed_by;
    public String reviewed_for;
    public String review;
    public int rating;
    public boolean job_finished;
}

/*
 * proposal_data holds one proposal: its cover letter, proposer details and status.
 */
package classes;

public class proposal_data {
    public int id;
    public String cover_letter;
    public String proposer_pk;
    public String proposer_name;
    public String proposer_pp;
    public String status;
}

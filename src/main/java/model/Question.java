/*
 * A feedback question with its text, answer, type and creation time; only ctime, answer and txt
 * can be read back.
 */
package model;

public class Question {
    private int id;
    private int state;
    // Unix seconds.
    private int ctime;
    private int uid;
    private int type;
    private String answer;
    private String txt;

    public void setId(int id) { this.id = id; }
    public void setState(int state) { this.state = state; }
    public int getCtime() { return ctime; }
    public void setCtime(int ctime) { this.ctime = ctime; }
    public void setUid(int uid) { this.uid = uid; }
    public void setType(int type) { this.type = type; }
    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }
    public String getTxt() { return txt; }
    public void setTxt(String txt) { this.txt = txt; }
}

/*
 * Models a questionnaire with its questions and their options, read from and written to JSON.
 * QuestionnaireResult only wraps one Questionnaire in a public field and serializes it with
 * toJson, while Questionnaire can also be parsed and serialized on its own. A Questionnaire holds
 * QuestionItem entries, each with its own list of QuestionOption. Callers build answers by setting
 * ids, content, scores and options through the setters.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.util.GsonProvider;

import java.util.List;

@SuppressWarnings("unused")
public final class QuestionnaireResult {

    /**
     * Public field with no accessor; callers assign it directly before calling toJson.
     */
    public Questionnaire questionnaire;

    /**
     * Prints the stack trace and returns null if Gson fails, so callers get null rather than an
     * exception.
     */
    public final String toJson() {
        String json = null;
        try {
            json = GsonProvider.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @SuppressWarnings("unused")
    public final static class QuestionOption {

        /**
         * A Boolean, not a boolean: it is null when the JSON has no selected key, so using it
         * directly in an if throws NullPointerException.
         */
        public final Boolean getSelected() {
            return selected;
        }

        public final void setId(Long id) {
            this.id = id;
        }

        public final void setContent(String content) {
            this.content = content;
        }

        private Long id;

        public final Long getId() {
            return id;
        }

        public final Integer getProportion() {
            return proportion;
        }

        public final String getContent() {
            return content;
        }

        /**
         * Returns the value stored under the name isCorrent as parsed, or null when absent.
         */
        public final Integer getIsCorrent() {
            return isCorrent;
        }

        private String content;

        private Integer proportion;

        private Long questionId;

        private String createTime;

        private String lastModifyTime;

        private Integer joinCount;

        private Boolean selected;

        private Integer isCorrent;

    }

    @SuppressWarnings("unused")
    public final static class QuestionItem {

        public final Long getId() {
            return id;
        }

        public final void setScore(Integer score) {
            this.score = score;
        }

        public final void setId(Long id) {
            this.id = id;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final void setOptions(List<QuestionOption> options) {
            this.options = options;
        }

        private Long id;

        public final String getTitle() {
            return title;
        }

        private String title;

        /**
         * The Integer stays null if never set, unlike Questionnaire.getJoinCount, which maps null
         * to 0.
         */
        public final Integer getScore() {
            return score;
        }

        private Integer score;

        private Long questionnaireId;

        private String createTime;

        private String lastModifyTime;

        public final List<QuestionOption> getOptions() {
            return options;
        }

        private List<QuestionOption> options;

    }

    @SuppressWarnings("unused")
    public static class Questionnaire {

        /**
         * Returns null, after printing the stack trace, for malformed JSON, and returns null
         * without an exception for a null or empty string.
         */
        public static Questionnaire fromJson(String json) {
            Questionnaire obj = null;
            try {
                obj = GsonProvider.getGson().fromJson(json, Questionnaire.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }

        public final Long getId() {
            return id;
        }

        public final void setId(Long id) {
            this.id = id;
        }

        public final void setQuestions(List<QuestionItem> questions) {
            this.questions = questions;
        }

        public final Long getMsgId() {
            return msgId;
        }

        public final void setMsgId(Long msgId) {
            this.msgId = msgId;
        }

        private Long id;

        public final String getTitle() {
            return title;
        }

        private String title;

        private Integer totalQuestionCount;

        private Long msgId;

        private String createTime;

        private String lastModifyTime;

        private String expirationDate;

        /**
         * Maps a missing joinCount to 0. Otherwise the Integer is turned into a string and parsed
         * back to the same number, so a stored 12 returns 12.
         */
        public final int getJoinCount() {
            return joinCount == null ? 0 : Integer.parseInt(String.valueOf(joinCount));
        }

        private Integer joinCount;

        /**
         * Null counts as false. A stored Boolean goes through String.valueOf and parseBoolean
         * unchanged, so true gives true and false gives false.
         */
        public final boolean getJoinFlag() {
            return joinFlag != null && Boolean.parseBoolean(String.valueOf(joinFlag));
        }

        private Boolean joinFlag;

        /**
         * Unlike getJoinCount, these return the Integer as is, so a missing full score or score
         * comes back null.
         */
        public final Integer getFullScore() {
            return fullScore;
        }

        public final Integer getScore() {
            return score;
        }

        private Integer fullScore;

        private Integer score;

        private Integer answerCount;

        private Integer correntCount;

        public final List<QuestionItem> getQuestions() {
            return questions;
        }

        private List<QuestionItem> questions;

        public final String getExpirationDate() {
            return expirationDate;
        }

        /**
         * Serializes this questionnaire alone, without the QuestionnaireResult wrapper. On failure
         * it prints the stack trace and returns null.
         */
        public final String toJson() {
            String json = null;
            try {
                json = GsonProvider.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}

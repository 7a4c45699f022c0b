/*
 * Enumerates report fields, each bound to a distinct key string read through getReplaceKey, for
 * example "##1" for COMPANY.
 */
package kd.sys.ricc.common.enums;

public enum ReportParamEnum {

    COMPANY("##1"),//公司
    AUTHOR("##2"),//端名称
    TIME_RANGE("##3"),//时间范围
    TOTAL_PERSON("##4"),//参与人数
    LEARN_PERSON("##5"),//开始学习人数
    FINISH_PERSON("##6"),//完学人数
    FINISH_RATE("##7"),//完学率
    /**
     * From here on the keys keep rising by one up to "##25".
     */
    COURSE_LIST_COUNT("##8"),
    COURSE_COUNT("##9"),
    COURSE_LIST("##10"),
    STUDENT_COUNT("##11"),
    LEARNING_STUDENT("##12"),
    FINISHED_STUDENT("##13"),
    COURSE_LIST_FINISH_RATE("##14"),
    DEPARTMENT("##15"),
    DEPARTMENT_STUDENT("##16"),
    DEPARTMENT_LEARNING_STUDENT("##17"),
    DEPARTMENT_FINISHED_STUDENT("##18"),
    DEPARTMENT_FINISH_RATE("##19"),
    SEQ("##20"),
    RANKING_STUDENT("##21"),
    RANKING_TOTAL_COURSE_COUNT("##22"),
    RANKING_FINISHED_COUNT("##23"),
    RANKING_FINISH_RATE("##24"),
    CREATE_TIME("##25");


    ReportParamEnum(String replaceKey){
        this.replaceKey=replaceKey;
    }

    /**
     * Package-visible and mutable. Since each enum constant is one shared instance, setReplaceKey
     * changes that constant's key for every user in the JVM.
     */
    String replaceKey;



    public String getReplaceKey() {
        return replaceKey;
    }

    public void setReplaceKey(String replaceKey) {
        this.replaceKey = replaceKey;
    }
}

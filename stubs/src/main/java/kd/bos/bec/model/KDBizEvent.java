// Stand-in for the Kingdee platform's business event: its id and its variables (JSON).
package kd.bos.bec.model;

public class KDBizEvent {

    private final Long eventId;
    private final String variables;

    public KDBizEvent(Long eventId, String variables) {
        this.eventId = eventId;
        this.variables = variables;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getVariables() {
        return variables;
    }
}

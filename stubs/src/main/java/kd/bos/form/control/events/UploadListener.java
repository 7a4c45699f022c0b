// Stand-in for the Kingdee platform's upload listener of a form; the stand-in's forms fire no upload events.
package kd.bos.form.control.events;

public interface UploadListener {
}

/*
 * Base click handler for a scheduled job's progress entry. On click it looks up the task and
 * either shows a progress form or handles the finished task; both actions are left to subclasses.
 * getFormShowParameter gives subclasses a ready modal form parameter carrying the job and task
 * ids, and getShowFormView gives the view to open it on.
 */
package kd.sys.ricc.business.schedule;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractProgressTaskClick extends AbstractTaskClick{

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        // Null means the task could not be found; then nothing is shown or sent.
        TaskInfo taskInfo=queryTask();
        if(taskInfo!=null) {
            if(!taskInfo.isTaskEnd()){
                showProgress();
            }else{
                complete(taskInfo);
            }
            IFormView view= getParentView();
            // Actions queued on the main view are pushed to the parent view only when the two are
            // different pages.
            if(view!=null && !StringUtils.equals(this.getMainView().getPageId(), view.getPageId())){
                getMainView().sendFormAction(view);
            }
        }

    }

    public FormShowParameter getFormShowParameter(String formId){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setAppId("ricc");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JobFormInfo jobFormInfo=getJobFormInfo();
        if(jobFormInfo!=null) {
            // Job params are copied first, then the serialized JobFormInfo and the task id are
            // added, so those two keys win over job params of the same name.
            showParameter.getCustomParams().putAll(getJobFormInfo().getParams());
            showParameter.getCustomParams().put("ricc_jobforminfo",SerializationUtils.toJsonString(jobFormInfo));
        }
        showParameter.getCustomParams().put("ricc_taskid",this.getTaskId());
        return showParameter;
    }
    public abstract void showProgress();
    public abstract void complete(TaskInfo taskInfo);
    /**
     * Falls back to the main view when there is no parent view.
     */
    public IFormView getShowFormView(){
        IFormView view= getParentView();
        if(view==null){
            view= getMainView();
        }
        return view;
    }
}

// Stand-in for the Kingdee platform's grid control of an entry.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class AbstractGrid extends Control {

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void clearEntryState() {
    }

    /**
     * Unlike selectRows(int[]), this stub ignores the row and ticks nothing; on the platform the
     * row is selected in the client's grid.
     */
    public void selectRows(int row) {
    }
}

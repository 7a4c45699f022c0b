package kd.sys.ricc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 配置项、分组页面处理工具类
 */
public class PageChangeUtil {

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * 非预置数据的编码前缀
     */
    private static final String NUMBER_PREFIX = "c_";

    /**
     * 复制数据的编码后缀
     */
    private static final String COPY_SUFFIX = "_copy";

    private PageChangeUtil() {
    }

    /**
     * 复制后处理编码和名称：编码以“c_”开头并加“_copy”后缀，名称加“_副本”后缀，避免与源数据重复
     *
     * @param model 数据模型
     */
    public static void copyNumberAndName(IDataModel model) {
        String number = (String) model.getValue(NUMBER);
        if (number == null) {
            number = "";
        }
        if (!number.startsWith(NUMBER_PREFIX)) {
            number = NUMBER_PREFIX + number;
        }
        model.setValue(NUMBER, number + COPY_SUFFIX);

        DynamicObject dataEntity = model.getDataEntity();
        ILocaleString name = dataEntity.getLocaleString(NAME);
        String nameValue = name == null ? null : name.getLocaleValue();
        if (StringUtils.isNotEmpty(nameValue)) {
            model.setValue(NAME, nameValue + ResManager.loadKDString("_副本", "PageChangeUtil_0",
                    "sys-ricc-platform", new Object[0]));
        }
    }
}

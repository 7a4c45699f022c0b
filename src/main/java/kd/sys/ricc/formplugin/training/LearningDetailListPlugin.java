/*
 * Presets the common filters of the learning detail list from the parameters its opener passes: a
 * JSON array of user ids sets default users, and a status type other than 'all' sets a default
 * status.
 */
package kd.sys.ricc.formplugin.training;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sys.ricc.business.training.CommonMethod;

/**
 * 人员学习详情列表--列表插件
 *
 */
public class LearningDetailListPlugin extends AbstractListPlugin implements CommonMethod {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Indexes the filter columns by field name; if two share a name, the later one wins.
        Map<String, FilterColumn> columnMap = commonFilterColumns.stream().collect(Collectors.toMap(FilterColumn::getFieldName, e -> e, (n1, n2) -> n2));

        // 设置人员
        String userJson = (String) this.getCustomFormParam("user");
        List<Long> userIds = JSON.parseArray(userJson, Long.class);
        // A missing or empty user list leaves the user filter unset; ids are given as strings,
        // e.g. [101, 102] becomes "101", "102".
        if (userIds != null && userIds.size() != 0) {
            FilterColumn filterColumn = columnMap.get("user.name");
            filterColumn.setDefaultValues(userIds.stream().map(String::valueOf).collect(Collectors.toList()));
        }

        // 设置默认状态
        String type = (String) this.getCustomFormParam("type");
        // Both 'all' and an empty type mean no status preset.
        if (StringUtils.isNotEmpty(type) && !"all".equals(type)) {
            FilterColumn filterColumn = columnMap.get("status");
            filterColumn.setDefaultValue(type);
        }
    }
}

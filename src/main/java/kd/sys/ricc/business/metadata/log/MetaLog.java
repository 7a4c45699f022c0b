/*
 * Serializable record of one metadata operation log entry, combining fields of an operation record
 * with those of the metadata version row it joins to. MetaLogDataHelper fills it field by field
 * from a database query. Its remote branch builds it from a JSON response through these setters,
 * so the JSON keys must match these property names.
 */
package kd.sys.ricc.business.metadata.log;

import java.io.Serializable;
import java.util.Date;

public class MetaLog implements Serializable
{
    private static final long serialVersionUID = 5827854635467004419L;

    /**
     * Operation id read from b.fid; the version rows share it through the join.
     */
    private Long id;
    
    private String isv;
    
    /**
     * Operation type from the operation table. It differs from metaType, which comes from the
     * version table's own type column.
     */
    private String type;

    private String version;

    
    /**
     * Id of the operating user, read with getLong, so a NULL column becomes 0.
     */
    private Long operator;
    
    private Date operateTime;

    private String content;

    private String metaId;
    
    private String metaNumber;
    
    private String metaType;

    /**
     * Raw data column of the version row, kept as an undecoded string.
     */
    private String data;
    
    private String bizAppId;
    
    //版本点
    private String metaver;


	

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}


	public Long getOperator() {
		return operator;
	}

	public void setOperator(Long operator) {
		this.operator = operator;
	}

	public Date getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(Date operateTime) {
		this.operateTime = operateTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMetaId() {
		return metaId;
	}

	public void setMetaId(String metaId) {
		this.metaId = metaId;
	}

	public String getMetaNumber() {
		return metaNumber;
	}

	public void setMetaNumber(String metaNumber) {
		this.metaNumber = metaNumber;
	}

	public String getMetaType() {
		return metaType;
	}

	public void setMetaType(String metaType) {
		this.metaType = metaType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getBizAppId() {
		return bizAppId;
	}

	public void setBizAppId(String bizAppId) {
		this.bizAppId = bizAppId;
	}

	public String getMetaver() {
		return metaver;
	}

	public void setMetaver(String metaver) {
		this.metaver = metaver;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}

/*
 * Holds one mapped operation of a bean: its name, the invoke id sent over XML-RPC, the parameter
 * class list, the conversion info and the strategy that runs it. invoke and getInvokeParams hand
 * the call and this entry back to that strategy, which reads the bean mapping set through
 * setBeanMapping.
 */
package no.dravivio.il.xmlrpc.strategy;

import java.util.Map;

import no.dravivio.il.xmlrpc.XmlRpcAdapter;

public class OperationEntry {
    private String operationName;
    private String invokeId;
    private String paramClasses;
    private String[] parameterClassesResolved = null;
    private Map<String, String> paramConvertInfo = null;

    private XmlRpcBeanMapping beanMapping;
    private OperationStrategy mappingStrategy;
    private String context;


    public OperationEntry(String operationName, String invokeId, String paramClasses, Map<String, String> paramConvertInfo, OperationStrategy mappingStrategy) {
        this.operationName = operationName;
        this.invokeId = invokeId;
        this.paramClasses = paramClasses;
        this.paramConvertInfo = paramConvertInfo;
        this.mappingStrategy = mappingStrategy;
    }

    public XmlRpcBeanMapping getBeanMapping() {
        return beanMapping;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getOperationId() {
        return invokeId;
    }

    public String[] getParameterClasses() {
        // The comma-separated list is split on first use and cached, without trimming;
        // "int,java.lang.String" gives two entries, and an absent list gives null.
        if (parameterClassesResolved == null && paramClasses != null)
            parameterClassesResolved = paramClasses.split(",");
        return parameterClassesResolved;
    }

    public boolean hasParameterConvertInfo() {
        return paramConvertInfo != null;
    }

    public Map<String, String> getParameterConvertInfo() {
        return paramConvertInfo;
    }

     public void setBeanMapping(XmlRpcBeanMapping beanMapping) {
        this.beanMapping = beanMapping;
    }

    public void setOperationName(String operationNameValue) {
        this.operationName = operationNameValue;
    }

    public Object invoke(Object[] params, XmlRpcAdapter adapter) {
        return mappingStrategy.invoke(params, adapter, this);
    }

    public Map<String, Object> getInvokeParams(Object[] params, XmlRpcAdapter adapter) {
        return mappingStrategy.getInvokeParams(params, adapter, this);
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        // An empty context is stored as null; any other is wrapped in angle brackets, so "x"
        // becomes "<x>".
        if (context.equals(""))
            this.context = null;
        else
            this.context = "<" + context + ">";
    }
}

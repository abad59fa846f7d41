package kd.bos.kflow.api.enums;

/**
 * The types of a flow's values: parameters, variables and the flow's return type.
 */
public enum ValueType {
    Nothing, String, Boolean, Integer, Long, Decimal, DateTime, DataEntity, DataEntityList, View, Custom
}

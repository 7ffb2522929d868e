package jaldero;

/**
 * One device of an AgentInfor. AgentInfor only stores it in its list, so it has no members.
 */
public class DeviceInfor {
}

package atg.deployment.common;

/**
 * Marker interface of the deployment classes. The code writes its state numbers, command codes
 * and message keys as literals, so this declares no constants.
 */
public interface Constants {
}

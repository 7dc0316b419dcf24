package galmedex.integration;

/**
 * Place for backups of integrator states; M3rk.NUMBER_BACKUPS is 0, so none are kept.
 */
public class M3rkBackupContainer {
}

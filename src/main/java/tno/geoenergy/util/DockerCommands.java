package tno.geoenergy.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides constants for commands, error messages, etc., to be executed in Docker, and inside a Docker container.
 */
public class DockerCommands {

    /**
     * The name of the Docker image containing OPM.
     */
    public static final String OPM_IMAGE_NAME = "openporousmedia/opmreleases:2024.10";

    /**
     * Every message constant is placed after "||" in the command strings below, so it runs only
     * when the command before it fails.
     */
    public static final String DOCKER_NOT_RUNNING_MESSAGE =
            CMDCommands.getRedTextForProgressLog("Docker is not running");
    public static final String IMAGE_NOT_FOUND_MESSAGE =
            CMDCommands.getRedTextForProgressLog("The docker image cannot be found locally, trying to pull from " +
                    "DockerHub...");
    public static final String IMAGE_NOT_PULLED_MESSAGE =
            CMDCommands.getRedTextForProgressLog("The docker image '" + OPM_IMAGE_NAME + "' could not be pulled from " +
                    "DockerHub. Check your internet connection.");
    public static final String CONTAINER_ERROR_MESSAGE =
            CMDCommands.getRedTextForProgressLog("The docker container cannot be created:\n" +
                            "- make sure docker is running properly\n" +
                            "- make sure that the input deck file is on a docker shared drive: see docker settings\n" +
                            "- if your, Windows or drive, password has changed, reset the credentials in Docker " +
                            "settings, Shared Drives\n");
    /**
     * ">nul 2>nul" discards stdout and stderr in cmd, so only the exit code of docker info is
     * used.
     */
    public static final String TEST_DOCKER =
            "docker info >nul 2>nul ";
    public static final String TEST_DOCKER_WITH_ERROR_MESSAGE =
            "(" + TEST_DOCKER + " || " + DOCKER_NOT_RUNNING_MESSAGE + ")";
    /**
     * cmd gives && and || equal precedence and evaluates them left to right, so the pull runs only
     * when the local inspect fails. IMAGE_NOT_PULLED_MESSAGE runs only when the chain before it
     * fails.
     */
    public static final String TEST_IMAGE =
            "docker image inspect " + OPM_IMAGE_NAME + " >nul 2>nul " +
                    " || docker pull " + OPM_IMAGE_NAME +
                    " && echo OPM Docker image download complete || " + IMAGE_NOT_PULLED_MESSAGE;
    /**
     * The parentheses make IMAGE_NOT_FOUND_MESSAGE depend on the exit status of the whole
     * TEST_IMAGE chain, not only its last command.
     */
    public static final String TEST_IMAGE_WITH_ERROR_MESSAGE =
            "(" + TEST_IMAGE + " || " + IMAGE_NOT_FOUND_MESSAGE + ")";

    /**
     * Stays null until the first createContainer call (or setRunningContainers). This is static
     * state shared by all callers and has no synchronization.
     */
    private static List<String> runningContainers = null;

    // private constructor to hide the default public constructor
    private DockerCommands() {
        // Throwing here also stops instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Create a DOS command to remove a Docker container
     * @param containerName name of the container
     * @return the created command
     */
    public static String removeContainer(String containerName) {
        // The container is stopped before it is removed because docker rm refuses a running
        // container. rm runs only if stop succeeded.
        return "echo Removing docker container... && docker stop " + CMDCommands.quoteString(containerName) +
                " >nul 2>nul " + " && docker rm " + CMDCommands.quoteString(containerName) + " >nul 2>nul ";
    }

    /**
     * Create a DOS command to test whether a Docker container exists
     * @param containerName name of the container
     * @return the created command
     */
    public static String testContainer(String containerName) {
        return "docker container inspect " + CMDCommands.quoteString(containerName) + " >nul 2>nul ";
    }

    /**
     * Create a red text that indicates a Docker Container is not running
     * @param containerName name of the container
     * @return the created text
     */
    public static String containerNotRunningMessage(String containerName) {
        return CMDCommands.getRedTextForProgressLog("Container '" + containerName + "' is not running");
    }

    /**
     * Create a DOS command to test whether a Docker container exists and, if not, print an error message
     * @param containerName name of the container
     * @return the created command
     */
    public static String testContainerWithErrorMessage(String containerName) {
        // Unlike testContainer, the inspect output is not redirected here, so it appears in the
        // log.
        return "(docker container inspect " + CMDCommands.quoteString(containerName) + " || "
                + containerNotRunningMessage(containerName) + ")";
    }

    /**
     * Create a DOS command to create a Docker container, and add the container name to runningContainers
     * @param directoryPath the path of the folder on the host machine of the container (cf. docker run -v)
     * @param containerName name of the container
     * @param containerDataFolder data storage folder inside the container
     * @return the created command
     */
    public static String createContainer(String directoryPath, String containerName, String containerDataFolder) {
        // The list is created lazily. The name is recorded when the command string is built, not
        // when it runs, and calling this again with the same name adds a duplicate.
        if (getRunningContainers() == null) {
            setRunningContainers(new ArrayList<>());
        }
        getRunningContainers().add(containerName);
        // Example: directoryPath "C:\sim" and containerDataFolder "data" give the volume
        // "C:\sim:/data". --interactive and --tty keep the detached bash alive, so later docker
        // exec calls have a running container.
        return "(echo Creating docker container && docker run -v "
                + CMDCommands.quoteString(directoryPath + ":/" + containerDataFolder) +
                " --interactive --detach --tty --name " + CMDCommands.quoteString(containerName) + " "
                + OPM_IMAGE_NAME + " bash || " + CONTAINER_ERROR_MESSAGE + ")";
    }

    /**
     * Create a DOS command to run an OPM simulation in an existing docker container
     * @param inputName name of the input deck file (.DATA) without extension
     * @param outputFolderName name of the sub-folder for the output of the simulation
     * @param containerName name of the container
     * @param containerDataFolder data storage folder inside the container
     * @return the created command
     */
    public static String opmSimulation(String inputName, String outputFolderName,
                                       String containerName, String containerDataFolder) {
        return "docker exec " + containerName + " " +
                CMDCommands.opmFlowCommand(inputName, outputFolderName, containerDataFolder, false);
    }

    /**
     * @return the list with running container names
     */
    public static List<String> getRunningContainers() {
        return runningContainers;
    }

    /**
     * Set the list with running container names
     * @param runningContainers the list of containers
     */
    public static void setRunningContainers(List<String> runningContainers) {
        DockerCommands.runningContainers = runningContainers;
    }
}

package com.appdynamics.voltron.test.utils;

import com.google.common.base.Optional;

import java.io.File;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to ease testing. There are usually certain files that are needed for
 * tests. One option is to add them to the classpath and have the JVM find them.
 * However sometimes they fail and other times we do want some of these files to 
 * be a dependency of the project. Since the ones stored in the project directory
 * structure must not be in src/* folders, we adopt a custom convention where 
 * these dependencies are copied to to the build/dependencies folder by a gradle
 * script during the build. Test code can then use this utility class to find 
 * these dependencies.
 */
public final class DependenciesUtil {
	private static final Logger log = LoggerFactory.getLogger(DependenciesUtil.class);
	
	/**
	 * An empty array makes GradleUtil add no -P arguments.
	 */
	private static final String[] SYSTEM_PROPERTY_ABSENT = new String[]{};
	private static final String DEFAULT_DEPENDENCY_DIR = "build/dependencies";
	private static final String DEFAULT_COPY_TEST_DEPS_TASK_NAME = "copyIntTestDeps";
	private static final String GRADLE_FILE = "gradlew";
	private final String projectPath;	
	private final String taskName;
	private final String dependencyDir;

	/**
	 * Variation of {@see DependenciesUtil(String,String,String)} with the same taskName and
	 * dependencyDir as {@see DependenciesUtil#DEFAULT_COPY_TEST_DEPS_TASK_NAME} and {@see 
	 * DependenciesUtil#DEFAULT_DEPENDENCY_DIR} respectively.
	 * 
	 * @param projectPath the relative path to the gradle file of the current build that
	 * 	copies the dependent file to the build/dependencies folder.
	 */
	public DependenciesUtil(@NonNull String projectPath) {
		// Delegation runs first, so the null check happens in the three-argument constructor.
		this(projectPath, DEFAULT_COPY_TEST_DEPS_TASK_NAME, DEFAULT_DEPENDENCY_DIR);
		if (projectPath == null) throw new NullPointerException("projectPath");
	}

	/**
	 * @param projectPath the relative path to the gradle file of the current build 
	 * 	that will be used to run gradle tasks.
	 * @param taskName the name of the gradle task that copies dependent files into
	 * 	the build/dependencies dir.
	 * @param dependencyDir the path to the folder into which the dependencies will be copied.
	 */
	public DependenciesUtil(@NonNull String projectPath, @NonNull String taskName, @NonNull String dependencyDir) {
		if (projectPath == null) throw new NullPointerException("projectPath");
		if (taskName == null) throw new NullPointerException("taskName");
		if (dependencyDir == null) throw new NullPointerException("dependencyDir");
		this.projectPath = projectPath;
		this.taskName = taskName;
		this.dependencyDir = dependencyDir;
	}

	/**
	 * Similar to {@see DependenciesUtil#getDependency(String,boolean)} but runs
	 * gradle if the dependency is not found on the first try.
	 */
	public File getDependency(String distName) {
		return getDependency(distName, true);
	}

	/**
	 * Assuming the current working directory is either the project path or the build
	 * dir of the project (specifically will be wrong if $PWD is something like
	 * /sub/module/projectpath/build/intTest and project path is /sub/module/projectpath)
	 * this method asks gradle to build the dependency if the file is not found and
	 * returns the path optionally, running gradle only if not found on first try.
	 * 
	 * @param distName the name of the dependency file to look for.
	 * @param runGradleIfNeeded whether to run gradle if the first attempt to get the 
	 *  dependency fails.
	 * @return a file whose name is {@code distName}.
	 */
	public File getDependency(String distName, boolean runGradleIfNeeded) {
		// Lookup order: a file already present wins; gradle runs only when both direct lookups
		// miss.
		Optional<File> dependency = getDependencyDirect(distName);

		if (dependency.isPresent()) {
			return dependency.get();
		}
		
		if (runGradleIfNeeded) {
			dependency = buildUsingGradle(distName);
		} else {
			throw new RuntimeException("Did not find the dependency" + distName + 
				" and not running gradle to copy it.");
		}
		
		// buildUsingGradle either returns a present value or throws, so this is never absent here.
		return dependency.get();
	}

	private Optional<File> buildUsingGradle(String distName) {
		log.debug("Did not find dependency {}. Running gradle {} to build it.", distName, taskName);
		// Runs taskName with projectPath passed as -p and the codebase root as the working
		// directory, because no working directory is given.
		GradleUtil.runGradleCommandFromDirectory(
			projectPath,
			SYSTEM_PROPERTY_ABSENT,
			taskName,
			Optional.<String>absent());
		// The same two locations are checked again after the task has copied its files.
		Optional<File> dependency = getDependencyDirect(distName);
		if (dependency.isPresent()) {
			return dependency;
		}

		throw new RuntimeException("Did not find the dependency " +
			distName + " even after running gradle to copy it. Are you sure the " +
			"name is correct?");
	}
	
	private static File getCodebaseRootDir() {
		String workingDir = System.getProperty("user.dir");
		File currentDir = new File(workingDir);
		while (currentDir != null && currentDir.exists()) {
			File file = new File(currentDir, GRADLE_FILE);
			if (file.exists()) {
				return currentDir;
			}
			currentDir = currentDir.getParentFile();
		}
		throw new RuntimeException("Could not find the codebase root dir containing gradlew scripts.");
	}

	/**
	 * Example: projectPath "sub/proj", dependencyDir "build/dependencies" and distName "a.zip"
	 * first try build/dependencies/a.zip, then sub/proj/build/dependencies/a.zip. Both are
	 * relative to the working directory.
	 */
	private Optional<File> getDependencyDirect(String distName) {
		// Try to find the dependency assuming we're working in a gradle test task.
		File distFile = new File(dependencyDir, distName);
		if(distFile.exists()) {
			return Optional.of(distFile);
		}

		log.debug("Did not find the dependency at {}. Assuming running from root project dir.", distFile);
		distFile = new File(new File(projectPath, dependencyDir), distName);
		if(distFile.exists()) {
			return Optional.of(distFile);
		}

		log.debug("Did not find the dependency at {}.", distFile);
		return Optional.absent();
	}
}

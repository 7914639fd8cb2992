package com.appdynamics.voltron.test.utils;

import com.google.common.base.Optional;

import java.io.File;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * <p>A replacement for {@link org.junit.rules.TemporaryFolder} that does not put
 * files in the system's temporary directory.</p>
 * 
 * <p>This rule instead puts the temporary folder inside a specified folder and 
 * defaults to the {@code build} in the current working directory. The folder is
 * only deleted after the test if {@link #withCleanUp()} was called.</p>
 */
public class BetterTemporaryFolder implements TestRule {
	private static final String DEFAULT_PARENT = "build";

	private final String parentPath;
	private final Optional<String> id;

	private boolean cleanUp;
	/**
	 * Set once by createRoot. A later test using the same instance reuses the first folder.
	 */
	private File root;

	public BetterTemporaryFolder() {
		this(null);
	}
	
	public BetterTemporaryFolder(String id) {
		this(id, DEFAULT_PARENT);
	}

	public BetterTemporaryFolder(String id, @NonNull String parentPath) {
		this.id = Optional.fromNullable(id);
		this.parentPath = parentPath;
		this.cleanUp = false;
	}

	public BetterTemporaryFolder withCleanUp() {
		this.cleanUp = true;
		return this;
	}

	@Override
	public Statement apply(final Statement base, final Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				createRoot(description);
				try {
					base.evaluate();
				} finally {
					// Without withCleanUp the folder is kept after the test so its files can be
					// inspected.
					if (cleanUp) {
						deleteRoot();
					}
				}
			}
		};
	}

	public void deleteRoot() {
		if (root != null) {
			FileUtils.deleteQuietly(root);
		}	
	}

	public void createRoot(Description description) {
		// Example: class FooTest, method bar and id "x" give build/FooTest/bar-x-<millis>. For a
		// class-level description the method name is null and appears as "null".
		if (root == null) {
			String className = description.getTestClass().getSimpleName();
			String testName = description.getMethodName();
			String idToUse = "";
			if (id.isPresent()) {
				idToUse = "-" + id.get();
			}
			String folderName = className + "/" + testName + idToUse + "-" + System.currentTimeMillis();
			root = new File(parentPath, folderName);
			root.mkdirs();
		}
	}
	
	/**
	 * @return the path to the temporary folder.
	 */
	public File getRoot() {
		return root;
	}
}

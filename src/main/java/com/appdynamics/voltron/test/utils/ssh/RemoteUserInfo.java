/*
 * Supplies password authentication to JSch sessions and refuses every other prompt.
 */
package com.appdynamics.voltron.test.utils.ssh;

import com.jcraft.jsch.UserInfo;

import lombok.extern.slf4j.Slf4j;

/**
 * Answers JSch's password prompts, keyboard-interactive ones included, with the configured password.
 */
@Slf4j
class RemoteUserInfo implements UserInfo {
    private final String password;

    RemoteUserInfo(String password) {
        this.password = password;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean promptPassword(String message) {
        // Returning true makes JSch go on to read getPassword.
        return true;
    }

    @Override
    public String getPassphrase() {
        return null;
    }

    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }

    @Override
    public boolean promptYesNo(String message) {
        // Answering no to host-key questions means any key JSch asks about is rejected, not
        // accepted.
        return false;
    }

    @Override
    public void showMessage(String message) {
        // Server messages such as banners go to the log at info level.
        log.info(message);
    }
}

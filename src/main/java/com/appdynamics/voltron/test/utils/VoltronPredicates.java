/*
 * Guava predicates for checking values in tests: sign and percentage ranges on Long, and
 * membership, IP, MAC and state-word checks on String. Each one's toString describes its check, so
 * a failed assertion can name the rule. The IPv4 and IPv6 checks accept an optional /prefix, and
 * the scoped variants reuse them with a fixed set of bracketed scope tokens. The Long checks and
 * the IP, MAC and state-word checks throw NullPointerException on null, while the set lookups,
 * NON_BLANK_STRING, NON_ZERO_STRING and CAN_BE_BLANK_STRING return a result instead.
 */
package com.appdynamics.voltron.test.utils;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * A utility class for Common predicates.
 */
public class VoltronPredicates {

  private static final String WINDOWS = "Windows";
  private static final String LINUX = "Linux";
  private static final String SOLARIS = "Solaris";
  private static final String AIX = "AIX";

  private static final String PHYSICAL = "Physical";
  private static final String SWAP = "Swap";

  private static final String SCOPE_FORMAT = "[%s]";
  private static final String SCOPE_MISSING = String.format(SCOPE_FORMAT, "");
  private static final String SCOPE_GLOBAL = String.format(SCOPE_FORMAT, "global");
  private static final String SCOPE_HOST = String.format(SCOPE_FORMAT, "host");
  private static final String SCOPE_LINK = String.format(SCOPE_FORMAT, "link");
  private static final String SCOPE_SITE = String.format(SCOPE_FORMAT, "site");

  /**
   * The scoped predicates need the second space-separated token to match one of these exactly,
   * case included: "[global]" passes, while "[Global]" and "global" fail.
   */
  private static final Set<String> SCOPES = ImmutableSet.of(SCOPE_MISSING, SCOPE_GLOBAL,
                                                            SCOPE_HOST, SCOPE_LINK, SCOPE_SITE);

  private static final long UNKNOWN_VALUE = -1;

  /**
   *Private Constructor.
   */
  private VoltronPredicates() {

  }

  /**
   * Check if it is greater than to 0.
   */
  public static final Predicate<Long> GT_ZERO = new Predicate<Long>() {
    @Override
    public boolean apply(Long input) {
      return input > 0;
    }

    @Override
    public String toString() {
      return "greater than 0";
    }
  };

  /**
   * Check if is greater than or equal to 0.
   */
  public static final Predicate<Long> GTE_ZERO = new Predicate<Long>() {
    @Override
    public boolean apply(Long input) {
      return input >= 0;
    }

    @Override
    public String toString() {
      return "greater than or equal to 0";
    }
  };

  /**
   * Check if is a percentage value.
   */
  public static final Predicate<Long> IS_PERCENTAGE = new Predicate<Long>() {
    @Override
    public boolean apply(Long input) {
      // Both ends are inclusive: 0 and 100 pass, -1 and 101 fail.
      return input >= 0 && input <= 100;
    }

    @Override
    public String toString() {
      return "is percentage";
    }
  };

  public static final Predicate<String> NON_BLANK_STRING = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      // Blank means null, empty or whitespace only, so " " fails here.
      return StringUtils.isNotBlank(input);
    }

    @Override
    public String toString() {
      return "is not null/empty/whitespace";
    }
  };

  public static final Predicate<String> NON_ZERO_STRING = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      // Only the exact text "0" fails; "00", " 0" and null pass.
      return !"0".equals(input);
    }

    @Override
    public String toString() {
      return "is not \"0\"";
    }
  };

  /**
   * Check if string is a IPV4 address.
   */
  public static final Predicate<String> IS_IPV4_ADDRESS = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      String[] splitAddress = input.split("/");
      if ((splitAddress.length < 1) || (splitAddress.length > 2)) {
        return false;
      }
      boolean result = InetAddressValidator.getInstance().isValidInet4Address(splitAddress[0]);

      if ((splitAddress.length > 1) && result) {
        try {
          int mask = Integer.valueOf(splitAddress[1]);
          result = (mask >= 0) && (mask <= 32);
        } catch (NumberFormatException e) {
          result = false;
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return "is a valid IPv4 address";
    }
  };

  public static final Predicate<String> IS_IPV4_ADDRESS_WITH_SCOPE = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      String[] tokens = input.split(" ");
      return (tokens.length == 2)
          && IS_IPV4_ADDRESS.apply(tokens[0])
          && SCOPES.contains(tokens[1]);
    }

    @Override
    public String toString() {
      return "is a valid IPv4 address with scope";
    }
  };

  /**
   * Check if String is an operating system.
   */

  public static final Predicate<String> IS_OPERATING_SYSTEM = new Predicate<String>() {
    // Matching is exact and case-sensitive, so "windows" fails.
    private Set<String> osNamesSet = ImmutableSet.of(WINDOWS, LINUX, SOLARIS, AIX);

    @Override
    public boolean apply(String input) {
      return osNamesSet.contains(input);
    }

    @Override
    public String toString() {
      return "is an accepted OS name";
    }
  };

  /**
   * Check if string valid ipv6 address.
   */
  public static final Predicate<String> IS_IPV6_ADDRESS = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      // Same shape as the IPv4 check, but the prefix can go up to 128: "::1/128" passes and
      // "::1/129" fails.
      String[] splitAddress = input.split("/");
      if ((splitAddress.length < 1) || (splitAddress.length > 2)) {
        return false;
      }
      boolean result = InetAddressValidator.getInstance().isValidInet6Address(splitAddress[0]);

      if ((splitAddress.length > 1) && result) {
        try {
          int mask = Integer.valueOf(splitAddress[1]);
          result = (mask >= 0) && (mask <= 128);
        } catch (NumberFormatException e) {
          result = false;
        }
      }
      return result;
    }

    @Override
    public String toString() {
      return "is a valid IPv6 address";
    }
  };

  public static final Predicate<String> IS_IPV6_ADDRESS_WITH_SCOPE = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      // Applies the IPv6 check to the first token and uses the same scope set, so "fe80::1 [link]"
      // passes.
      String[] tokens = input.split(" ");
      return (tokens.length == 2)
          && IS_IPV6_ADDRESS.apply(tokens[0])
          && SCOPES.contains(tokens[1]);
    }

    @Override
    public String toString() {
      return "is a valid IPv6 address with scope";
    }
  };

  /**
   * Check for valid mac address.
   */
  public static final Predicate<String> IS_MAC_ADDRESS = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      // Six two-digit hex pairs joined by colons or hyphens, which may be mixed:
      // "00:1A-2b:3C:4d:5E" passes, while dots or a missing pair fail.
      String macAddressPattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
      return input.matches(macAddressPattern);
    }

    @Override
    public String toString() {
      return "is a valid MAC address";
    }
  };

  /**
   * can be blank string.
   */
  public static final Predicate<String> CAN_BE_BLANK_STRING = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      // Any non-null string passes, including empty and whitespace-only strings.
      return input != null;
    }

    @Override
    public String toString() {
      return "can be blank string";
    }
  };

  /**
   * Check if can up,down or unknown.
   */
  public static final Predicate<String> UP_DOWN_OR_UNKNOWN = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      // equals is case-sensitive, so "UP" or "Down" fails.
      return input.equals("up") || input.equals("down") || input.equals("unknown");
    }

    @Override
    public String toString() {
      return "is either 'up', 'down', or 'unknown'";
    }
  };

  /**
   * Check if is yes, no or unknown.
   */
  public static final Predicate<String> YES_NO_OR_UNKNOWN = new Predicate<String>() {
    @Override
    public boolean apply(String input) {
      return input.equals("yes") || input.equals("no") || input.equals("unknown");
    }

    @Override
    public String toString() {
      return "is either 'yes', 'no', or 'unknown'";
    }
  };

  /**
   * Check if is full,half,no or unknown.
   */
  public static final Predicate<String> FULL_HALF_NO_OR_UNKNOWN = new Predicate<String>() {

    @Override
    public boolean apply(String input) {
      // Same exact, lowercase matching as the two checks above, with four accepted words instead
      // of three.
      return input.equals("full") || input.equals("half")
          || input.equals("no") || input.equals("unknown");
    }

    @Override
    public String toString() {
      return "is either 'full', 'half', 'no', or 'unknown'";
    }
  };

  /**
   * Check String is a memory type.
   */
  public static final Predicate<String> IS_MEMORY_TYPE = new Predicate<String>() {
    private Set<String> memoryTypes = ImmutableSet.of(PHYSICAL, SWAP);

    @Override
    public boolean apply(String input) {
      // Only "Physical" and "Swap" pass, matched exactly.
      return memoryTypes.contains(input);
    }

    @Override
    public String toString() {
      return "is an accepted memory type";
    }
  };

}

// SCAFFOLD: signatures only, replaced by the real class
package br.com.renlelor.chat

/**
 * Holder of the security section's views in the my-profile dialog (password, Google link); built
 * by ProfileAndContactsHelper, refreshed in applySessionSnapshot. Public: SessionSnapshotUiTask exposes it.
 */
class AccountSecurityPanel

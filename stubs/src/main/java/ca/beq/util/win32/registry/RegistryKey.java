// A stand-in for the Windows registry library's key class, which no package registry serves.
// Only the type is used (a field of HospitalityRequestDispatcher), so it holds nothing.

package ca.beq.util.win32.registry;

public class RegistryKey {
}

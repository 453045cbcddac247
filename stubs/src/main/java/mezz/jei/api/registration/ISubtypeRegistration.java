// Stand-in of the JEI API for galriria: not JEI's code, written from the mod's calls.
package mezz.jei.api.registration;

public class ISubtypeRegistration {
}

package fr.renrenix.rp.api.security;

/** Enregistrement autocloseable : la fermeture retire le sink uniquement s'il est encore courant. */
@FunctionalInterface
public interface SecuritySinkRegistration extends AutoCloseable {
    /** Fermeture idempotente sans exception contrôlée. */
    @Override
    void close();
}

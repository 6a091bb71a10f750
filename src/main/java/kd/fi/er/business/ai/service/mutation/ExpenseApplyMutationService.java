package kd.fi.er.business.ai.service.mutation;


public class ExpenseApplyMutationService {

    public MutationResult execute(MutationRequest request) {
        throw new UnsupportedOperationException();
    }
}
